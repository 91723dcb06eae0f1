package com.google.android.gms.cast;

/** Stand-in for the Cast SDK's MediaLoadRequestData: media, autoplay and start position (ms). */
public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private boolean autoplay = true;
    private long currentTime;

    public MediaInfo getMediaInfo() { return mediaInfo; }
    public boolean getAutoplay() { return autoplay; }
    public long getCurrentTime() { return currentTime; }

    public static class Builder {
        private final MediaLoadRequestData d = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo m) { d.mediaInfo = m; return this; }
        public Builder setAutoplay(boolean a) { d.autoplay = a; return this; }
        public Builder setCurrentTime(long ms) { d.currentTime = ms; return this; }
        public MediaLoadRequestData build() { return d; }
    }
}
