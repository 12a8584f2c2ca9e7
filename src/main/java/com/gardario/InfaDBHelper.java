package com.gardario;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The player's database, where an account is saved as an EPG source plus a playlist. The tables
 * are created here when missing.
 */
public class InfaDBHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "tvplayer.db";
    static final String EPG_TABLE = "epg_sources";
    static final String PLAYLIST_TABLE = "playlists";

    public InfaDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + EPG_TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, time_offset INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYLIST_TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, is_vod INTEGER,"
                + " is_enabled INTEGER, auto_update INTEGER, include_vod INTEGER, is_expanded INTEGER,"
                + " channel_count INTEGER, tvg_urls TEXT, tvg_shift INTEGER,"
                + " is_visible_in_all_channels INTEGER, is_visible_in_all_favorites INTEGER,"
                + " logos_priority INTEGER, prev_groups_sorting INTEGER, groups_sorting INTEGER,"
                + " main_tvg_source_id INTEGER, use_default_as_main_tvg_source INTEGER,"
                + " use_default_as_additional_tvg_source INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves one EPG source; returns its new id. */
    public int setEpg(ContentValues values) {
        return (int) getWritableDatabase().insert(EPG_TABLE, null, values);
    }

    /** Saves one playlist; returns its new id, or -1 when it was not saved. */
    public int setPlaylist(ContentValues values) {
        return (int) getWritableDatabase().insert(PLAYLIST_TABLE, null, values);
    }

    public int getPlaylistCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), PLAYLIST_TABLE);
    }
}
