package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx.mediarouter's MediaRouteSelector: the control categories a route must offer. */
public final class MediaRouteSelector {
    private final List<String> categories = new ArrayList<>();

    public List<String> getControlCategories() { return categories; }

    public static final class Builder {
        private final MediaRouteSelector s = new MediaRouteSelector();

        public Builder addControlCategory(String category) { s.categories.add(category); return this; }
        /**
         * Returns this same selector on every call, so later addControlCategory calls change it;
         * androidx builds a new one each time.
         */
        public MediaRouteSelector build() { return s; }
    }
}
