package com.google.android.gms.cast;

/** Stand-in for the Cast SDK's CastMediaControlIntent: the default receiver and its route category. */
public final class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() { }

    /** The MediaRouter control category of devices that can run the receiver application. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
