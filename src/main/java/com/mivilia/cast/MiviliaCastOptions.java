/*
 * Supplies the app-wide Cast configuration that CastContext reads when it is first created: the
 * default media receiver, which is stopped when a session ends, and a media notification whose
 * buttons are handled by MiviliaMediaIntentReceiver.
 */
package com.mivilia.cast;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.Arrays;
import java.util.List;

/**
 * App-wide Cast configuration: the default media receiver + the media
 * notification / lock-screen controls (NotificationOptions) with skip buttons.
 */
public class MiviliaCastOptions implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // The compact view shows entries 1 and 2 of this list, play/pause and skip-next.
        NotificationOptions.Builder notif = new NotificationOptions.Builder()
            .setActions(Arrays.asList(
                MediaIntentReceiver.ACTION_SKIP_PREV,
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_SKIP_NEXT,
                MediaIntentReceiver.ACTION_STOP_CASTING
            ), new int[]{1, 2});

        // tapping the notification opens the app's launch activity
        try {
            // Lookup can return null or throw; either way no target activity is set.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null && launch.getComponent() != null) {
                notif.setTargetActivityClassName(launch.getComponent().getClassName());
            }
        } catch (Throwable ignored) {}

        CastMediaOptions media = new CastMediaOptions.Builder()
            .setNotificationOptions(notif.build())
            .setMediaIntentReceiverClassName(MiviliaMediaIntentReceiver.class.getName())
            .build();

        return new CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setStopReceiverApplicationWhenEndingSession(true)
            .setCastMediaOptions(media)
            .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session types beyond Cast are added.
        return null;
    }
}
