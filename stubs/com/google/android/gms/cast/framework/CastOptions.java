package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/** Stand-in for the Cast SDK's CastOptions: the receiver application and media options. */
public class CastOptions {
    private String receiverApplicationId;
    private boolean stopReceiverApplicationWhenEndingSession;
    private CastMediaOptions castMediaOptions;

    public String getReceiverApplicationId() { return receiverApplicationId; }
    public boolean getStopReceiverApplicationWhenEndingSession() { return stopReceiverApplicationWhenEndingSession; }
    public CastMediaOptions getCastMediaOptions() { return castMediaOptions; }

    public static class Builder {
        private final CastOptions o = new CastOptions();

        public Builder setReceiverApplicationId(String id) { o.receiverApplicationId = id; return this; }
        public Builder setStopReceiverApplicationWhenEndingSession(boolean b) {
            o.stopReceiverApplicationWhenEndingSession = b;
            return this;
        }
        public Builder setCastMediaOptions(CastMediaOptions m) { o.castMediaOptions = m; return this; }
        public CastOptions build() { return o; }
    }
}
