package androidx.mediarouter.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for androidx.mediarouter's MediaRouter, which no registry here serves. Its routes are
 * the ones that the host's part adds with addRoute (a Cast device, the phone's default route);
 * callbacks hear routes that match their selector come, go and get selected. There is one per
 * application.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;

    private final Context app;
    private final List<RouteInfo> routes = new CopyOnWriteArrayList<>();
    private final Map<Callback, MediaRouteSelector> callbacks = new ConcurrentHashMap<>();

    private MediaRouter(Context app) { this.app = app; }

    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new MediaRouter(app);
        return instance;
    }

    public List<RouteInfo> getRoutes() { return new ArrayList<>(routes); }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) { callbacks.remove(callback); }

    public void selectRoute(RouteInfo route) {
        for (Callback c : callbacks.keySet()) c.onRouteSelected(this, route);
    }

    /** The host's part: a device appears. */
    public void addRoute(RouteInfo route) {
        routes.add(route);
        for (Map.Entry<Callback, MediaRouteSelector> e : callbacks.entrySet())
            if (route.matchesSelector(e.getValue())) e.getKey().onRouteAdded(this, route);
    }

    /** The host's part: a device goes. */
    public void removeRoute(RouteInfo route) {
        routes.remove(route);
        for (Map.Entry<Callback, MediaRouteSelector> e : callbacks.entrySet())
            if (route.matchesSelector(e.getValue())) e.getKey().onRouteRemoved(this, route);
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) { }
        public void onRouteRemoved(MediaRouter router, RouteInfo route) { }
        public void onRouteChanged(MediaRouter router, RouteInfo route) { }
        public void onRouteSelected(MediaRouter router, RouteInfo route) { }
    }

    public static final class RouteInfo {
        private final String id, name;
        private final List<String> categories;
        private final boolean isDefault, answers;

        /**
         * A route with the control categories it offers; the default route is the phone itself,
         * and a device that does not answer refuses sessions.
         */
        public RouteInfo(String id, String name, List<String> categories, boolean isDefault, boolean answers) {
            this.id = id;
            this.name = name;
            this.categories = categories;
            this.isDefault = isDefault;
            this.answers = answers;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public boolean isDefaultOrBluetooth() { return isDefault; }
        public boolean answers() { return answers; }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String c : selector.getControlCategories()) if (categories.contains(c)) return true;
            return false;
        }
    }
}
