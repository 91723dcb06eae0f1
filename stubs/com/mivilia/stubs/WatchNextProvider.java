/*
 * Keeps Watch Next rows in one SQLite table; the list URI applies the caller's selection, and any
 * other URI picks one row by its id.
 */
package com.mivilia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.tv.TvContract;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

/**
 * Stand-in for the system's TV provider (authority android.media.tv), which belongs to the TV
 * host: it keeps the Watch Next rows in SQLite, under TvContract's URIs and columns. The tests and
 * the example register it.
 */
public class WatchNextProvider extends ContentProvider {
    static final String TABLE = "watch_next_program";

    private SQLiteOpenHelper db;

    @Override public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "tv.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE " + TABLE + " (" + WatchNextPrograms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + WatchNextPrograms.COLUMN_TYPE + " INTEGER, " + WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE + " INTEGER, "
                    + WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS + " INTEGER, "
                    + WatchNextPrograms.COLUMN_TITLE + " TEXT, " + WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID + " TEXT, "
                    + WatchNextPrograms.COLUMN_INTENT_URI + " TEXT, " + WatchNextPrograms.COLUMN_POSTER_ART_URI + " TEXT, "
                    + WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO + " INTEGER, "
                    + WatchNextPrograms.COLUMN_DURATION_MILLIS + " INTEGER, "
                    + WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS + " INTEGER)");
            }

            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) { }
        };
        return true;
    }

    /** The where clause (into `where`) and its arguments: the caller's for the list, the id's for one row. */
    private static String[] row(Uri uri, String selection, String[] args, StringBuilder where) {
        if (TvContract.WatchNextPrograms.CONTENT_URI.equals(uri)) {
            if (selection != null) where.append(selection);
            return args;
        }
        where.append(WatchNextPrograms._ID).append(" = ?");
        return new String[] { String.valueOf(ContentUris.parseId(uri)) };
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        StringBuilder where = new StringBuilder();
        String[] a = row(uri, selection, args, where);
        return db.getReadableDatabase().query(TABLE, projection, where.length() == 0 ? null : where.toString(),
            a, null, null, sort);
    }

    /**
     * The uri argument is ignored, so every insert lands in the Watch Next table.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = db.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : TvContract.buildWatchNextProgramUri(id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        StringBuilder where = new StringBuilder();
        String[] a = row(uri, selection, args, where);
        return db.getWritableDatabase().update(TABLE, values, where.length() == 0 ? null : where.toString(), a);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        StringBuilder where = new StringBuilder();
        String[] a = row(uri, selection, args, where);
        return db.getWritableDatabase().delete(TABLE, where.length() == 0 ? null : where.toString(), a);
    }

    /**
     * Returns null for every URI in this stub, unlike the platform TV provider, which gives MIME
     * types for its URIs.
     */
    @Override public String getType(Uri uri) { return null; }
}
