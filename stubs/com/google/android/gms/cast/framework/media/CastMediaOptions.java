package com.google.android.gms.cast.framework.media;

/** Stand-in for the Cast SDK's CastMediaOptions: notification options and the media intent receiver. */
public class CastMediaOptions {
    private NotificationOptions notificationOptions;
    private String mediaIntentReceiverClassName;

    public NotificationOptions getNotificationOptions() { return notificationOptions; }
    public String getMediaIntentReceiverClassName() { return mediaIntentReceiverClassName; }

    public static class Builder {
        private final CastMediaOptions o = new CastMediaOptions();

        public Builder setNotificationOptions(NotificationOptions n) { o.notificationOptions = n; return this; }
        public Builder setMediaIntentReceiverClassName(String name) { o.mediaIntentReceiverClassName = name; return this; }
        public CastMediaOptions build() { return o; }
    }
}
