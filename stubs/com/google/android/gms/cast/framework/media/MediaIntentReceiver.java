package com.google.android.gms.cast.framework.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;

/**
 * Stand-in for the Cast SDK's MediaIntentReceiver, the receiver of the media notification's
 * buttons: it hands the skip actions to the protected handlers with the current session.
 */
public class MediaIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_SKIP_NEXT = "com.google.android.gms.cast.framework.action.SKIP_NEXT";
    public static final String ACTION_SKIP_PREV = "com.google.android.gms.cast.framework.action.SKIP_PREV";
    public static final String ACTION_STOP_CASTING = "com.google.android.gms.cast.framework.action.STOP_CASTING";

    @Override
    public void onReceive(Context context, Intent intent) {
        Session s = CastContext.getSharedInstance(context).getSessionManager().getCurrentSession();
        // Only the skip actions are handled; toggle-playback and stop-casting do nothing here,
        // while the Cast SDK toggles the player and ends the session.
        if (ACTION_SKIP_NEXT.equals(intent.getAction())) onReceiveActionSkipNext(s);
        else if (ACTION_SKIP_PREV.equals(intent.getAction())) onReceiveActionSkipPrev(s);
    }

    protected void onReceiveActionSkipNext(Session session) { }

    protected void onReceiveActionSkipPrev(Session session) { }
}
