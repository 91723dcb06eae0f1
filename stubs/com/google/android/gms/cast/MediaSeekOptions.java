package com.google.android.gms.cast;

/** Stand-in for the Cast SDK's MediaSeekOptions: the target position (ms). */
public class MediaSeekOptions {
    private long position;

    public long getPosition() { return position; }

    public static class Builder {
        private final MediaSeekOptions o = new MediaSeekOptions();

        public Builder setPosition(long ms) { o.position = ms; return this; }
        public MediaSeekOptions build() { return o; }
    }
}
