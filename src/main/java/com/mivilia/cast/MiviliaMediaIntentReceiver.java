package com.mivilia.cast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;

/**
 * Extends the stock receiver so the media notification's previous/next buttons
 * reach the WebView as skip events, while play/pause/stop keep the SDK's
 * default behaviour.
 */
public class MiviliaMediaIntentReceiver extends MediaIntentReceiver {

    interface SkipListener { void onSkip(int dir); }

    /**
     * Set by MiviliaCast.init() and cleared in onDestroy. It is volatile because the notification
     * intent may be handled on another thread.
     */
    static volatile SkipListener listener;

    @Override
    protected void onReceiveActionSkipNext(Session session) {
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // call.
        SkipListener l = listener;
        if (l != null) l.onSkip(1);
    }

    @Override
    protected void onReceiveActionSkipPrev(Session session) {
        SkipListener l = listener;
        if (l != null) l.onSkip(-1);
    }
}
