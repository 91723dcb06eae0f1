package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast SDK's SessionManager. Selecting a Cast route in MediaRouter starts a
 * CastSession on that device; a device that refuses makes the listeners get onSessionStartFailed.
 */
public class SessionManager {
    /** The error code that a refused start reports. */
    static final int ERROR_DEVICE_REFUSED = 2005;

    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;

    SessionManager(MediaRouter router, String castCategory) {
        MediaRouteSelector cast = new MediaRouteSelector.Builder().addControlCategory(castCategory).build();
        router.addCallback(cast, new MediaRouter.Callback() {
            @Override public void onRouteSelected(MediaRouter r, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(cast)) start(route);
            }
        }, 0);
    }

    private void start(MediaRouter.RouteInfo route) {
        endCurrentSession(true);
        CastSession s = new CastSession(UUID.randomUUID().toString(), new CastDevice(route.getName()));
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(s);
        if (!route.answers()) {
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionStartFailed(s, ERROR_DEVICE_REFUSED);
            return;
        }
        current = s;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(s, s.getSessionId());
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> l, Class<T> type) {
        // Only listeners registered for CastSession are kept; the Cast SDK also reports to
        // listeners registered for Session.class.
        if (type == CastSession.class) listeners.add((SessionManagerListener<CastSession>) l);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> l, Class<T> type) {
        listeners.remove(l);
    }

    public CastSession getCurrentCastSession() { return current; }

    public Session getCurrentSession() { return current; }

    /** Ends the session; stopCasting also stops the receiver application. */
    public void endCurrentSession(boolean stopCasting) {
        // The stopCasting argument is not read here, so both values end the session in the same
        // way.
        CastSession s = current;
        if (s == null) return;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(s);
        current = null;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(s, 0);
    }
}
