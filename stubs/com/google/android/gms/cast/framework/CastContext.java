package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * Stand-in for the Cast SDK's CastContext, whose classes run only beside the Play services app. It
 * builds its CastOptions from the OptionsProvider that the manifest meta-data names, and owns the
 * SessionManager. There is one per application.
 */
public class CastContext {
    static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final Context app;
    private final CastOptions options;
    private final SessionManager sessions;

    private CastContext(Context app) throws Exception {
        this.app = app;
        ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        String provider = ai.metaData == null ? null : ai.metaData.getString(OPTIONS_PROVIDER);
        if (provider == null) throw new IllegalStateException("no " + OPTIONS_PROVIDER + " in the manifest");
        options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(app);
        sessions = new SessionManager(MediaRouter.getInstance(app),
            CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()));
    }

    /**
     * Any thread may call this here; the Cast SDK throws IllegalStateException when it is called
     * off the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            try {
                instance = new CastContext(app);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public CastOptions getCastOptions() { return options; }

    public SessionManager getSessionManager() { return sessions; }
}
