package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

/**
 * Stand-in for androidx.tvprovider's WatchNextProgram: one row of the system's Watch Next list,
 * as ContentValues over android.media.tv.TvContract's columns.
 */
public final class WatchNextProgram {
    public static final String[] PROJECTION = { WatchNextPrograms._ID, WatchNextPrograms.COLUMN_TYPE,
        WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
        WatchNextPrograms.COLUMN_TITLE, WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
        WatchNextPrograms.COLUMN_INTENT_URI, WatchNextPrograms.COLUMN_POSTER_ART_URI,
        WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, WatchNextPrograms.COLUMN_DURATION_MILLIS,
        WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS };

    private final ContentValues values;

    private WatchNextProgram(ContentValues values) { this.values = values; }

    /**
     * Every column that is not an integer, blobs included, is read here with getString. androidx
     * reads only its known columns and reads internal provider data as bytes.
     */
    public static WatchNextProgram fromCursor(Cursor c) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (c.isNull(i)) continue;
            if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) v.put(c.getColumnName(i), c.getLong(i));
            else v.put(c.getColumnName(i), c.getString(i));
        }
        return new WatchNextProgram(v);
    }

    public long getId() {
        Long id = values.getAsLong(WatchNextPrograms._ID);
        return id == null ? -1 : id;
    }

    public String getInternalProviderId() { return values.getAsString(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID); }

    /** The values to insert or update; the row id stays with the provider. */
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues(values);
        v.remove(WatchNextPrograms._ID);
        return v;
    }

    public static final class Builder {
        private final ContentValues v = new ContentValues();

        public Builder setType(int type) { v.put(WatchNextPrograms.COLUMN_TYPE, type); return this; }
        public Builder setWatchNextType(int type) { v.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type); return this; }
        public Builder setLastEngagementTimeUtcMillis(long ms) {
            v.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, ms);
            return this;
        }
        public Builder setTitle(String title) { v.put(WatchNextPrograms.COLUMN_TITLE, title); return this; }
        public Builder setInternalProviderId(String id) { v.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); return this; }
        /**
         * A null uri throws a NullPointerException here and in setPosterArtUri; androidx stores
         * null instead.
         */
        public Builder setIntentUri(Uri uri) { v.put(WatchNextPrograms.COLUMN_INTENT_URI, uri.toString()); return this; }
        public Builder setPosterArtUri(Uri uri) { v.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri.toString()); return this; }
        public Builder setPosterArtAspectRatio(int r) { v.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, r); return this; }
        public Builder setDurationMillis(int ms) { v.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, ms); return this; }
        public Builder setLastPlaybackPositionMillis(int ms) {
            v.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, ms);
            return this;
        }
        public WatchNextProgram build() { return new WatchNextProgram(new ContentValues(v)); }
    }
}
