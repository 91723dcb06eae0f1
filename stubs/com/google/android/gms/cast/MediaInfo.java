package com.google.android.gms.cast;

/** Stand-in for the Cast SDK's MediaInfo: what a receiver is asked to play. */
public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    public static final long UNKNOWN_DURATION = -1;

    private final String contentId;
    private int streamType = STREAM_TYPE_BUFFERED;
    private String contentType;
    private MediaMetadata metadata;

    MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }
    public int getStreamType() { return streamType; }
    public String getContentType() { return contentType; }
    public MediaMetadata getMetadata() { return metadata; }
    /** No duration is given when loading, so it is unknown until the receiver reports one. */
    public long getStreamDuration() { return UNKNOWN_DURATION; }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) { info = new MediaInfo(contentId); }

        public Builder setStreamType(int type) { info.streamType = type; return this; }
        public Builder setContentType(String type) { info.contentType = type; return this; }
        public Builder setMetadata(MediaMetadata m) { info.metadata = m; return this; }
        public MediaInfo build() { return info; }
    }
}
