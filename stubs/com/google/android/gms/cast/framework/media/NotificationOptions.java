package com.google.android.gms.cast.framework.media;

import java.util.List;

/** Stand-in for the Cast SDK's NotificationOptions: the media notification's buttons and target. */
public class NotificationOptions {
    private List<String> actions;
    private int[] compactActionIndices;
    private String targetActivityClassName;

    public List<String> getActions() { return actions; }
    public int[] getCompatActionIndices() { return compactActionIndices; }
    public String getTargetActivityClassName() { return targetActivityClassName; }

    public static class Builder {
        private final NotificationOptions o = new NotificationOptions();

        /**
         * No checks here; the Cast SDK throws IllegalArgumentException for more than five actions
         * or for bad compact indices.
         */
        public Builder setActions(List<String> actions, int[] compact) {
            o.actions = actions;
            o.compactActionIndices = compact;
            return this;
        }
        public Builder setTargetActivityClassName(String name) { o.targetActivityClassName = name; return this; }
        public NotificationOptions build() { return o; }
    }
}
