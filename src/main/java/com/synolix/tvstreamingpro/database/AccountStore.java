/*
 * Subclasses SQLiteOpenHelper to open one database file. onCreate runs once, when the file does
 * not exist, and builds nine tables with all columns TEXT, each keyed so that an insert with
 * CONFLICT_REPLACE overwrites the row with the same id. The column arrays are shared with
 * LocalDbWriter, which writes and reads through this helper, and with readLiveStreams, whose index
 * order must match LiveStream's constructor. The account table has no key; saveAccount keeps it to
 * one row by emptying it first.
 */
package com.synolix.tvstreamingpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synolix.tvstreamingpro.model.LiveStream;
import com.synolix.tvstreamingpro.model.ServerAccount;

import java.util.ArrayList;

/**
 * The app's one SQLite database. It creates every table (the column names are the server's JSON
 * field names) and keeps the account and the favourites; LocalDbWriter keeps the cached content
 * and the watch positions in the same database.
 */
public class AccountStore extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "tvstreamingpro.db";
    static final int DATABASE_VERSION = 1;

    static final String TABLE_ACCOUNT = "account";
    static final String TABLE_FAVORITES = "favorites";
    static final String TABLE_LIVE_STREAMS = "live_streams";
    static final String TABLE_LIVE_CATEGORIES = "live_categories";
    static final String TABLE_VOD_STREAMS = "vod_streams";
    static final String TABLE_VOD_CATEGORIES = "vod_categories";
    static final String TABLE_SERIES = "series";
    static final String TABLE_SERIES_CATEGORIES = "series_categories";
    static final String TABLE_POSITIONS = "positions";

    /** Fields of a get_live_streams entry, in the order of LiveStream's constructor; favourites too. */
    static final String[] LIVE_COLUMNS = {"num", "name", "stream_type", "stream_id", "stream_icon",
            "epg_channel_id", "added", "category_id", "custom_sid", "tv_archive", "direct_source",
            "tv_archive_duration"};
    /** Fields of a get_vod_streams entry. */
    static final String[] VOD_COLUMNS = {"num", "name", "stream_type", "stream_id", "stream_icon",
            "rating", "rating_5based", "added", "category_id", "container_extension", "custom_sid",
            "direct_source"};
    /** Fields of a get_series entry. */
    static final String[] SERIES_COLUMNS = {"num", "name", "series_id", "cover", "plot", "cast",
            "director", "genre", "releaseDate", "last_modified", "rating", "rating_5based",
            "backdrop_path", "youtube_trailer", "episode_run_time", "category_id"};
    /** Fields of a get_*_categories entry. */
    static final String[] CATEGORY_COLUMNS = {"category_id", "category_name", "parent_id"};
    /**
     * getAccount reads the columns by index in this order.
     */
    static final String[] ACCOUNT_COLUMNS = {"server_url", "username", "password"};
    static final String[] POSITION_COLUMNS = {"stream_id", "player", "position"};

    public AccountStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** Column names are quoted, since some field names (cast) are SQL keywords. */
    static String quote(String column) {
        return "\"" + column + "\"";
    }

    /**
     * For live_categories this builds CREATE TABLE live_categories ("category_id" TEXT,
     * "category_name" TEXT, "parent_id" TEXT, PRIMARY KEY (category_id)). The key text goes in
     * unquoted, so it can list several columns.
     */
    private static void createTable(SQLiteDatabase db, String table, String[] columns, String key) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
        for (String column : columns) {
            sql.append(quote(column)).append(" TEXT, ");
        }
        db.execSQL(sql.append("PRIMARY KEY (").append(key).append("))").toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The account table is written directly, without createTable, and has no primary key, so
        // only saveAccount's delete before insert keeps it to one row.
        db.execSQL("CREATE TABLE " + TABLE_ACCOUNT + " (server_url TEXT, username TEXT, password TEXT)");
        createTable(db, TABLE_FAVORITES, LIVE_COLUMNS, "stream_id");
        createTable(db, TABLE_LIVE_STREAMS, LIVE_COLUMNS, "stream_id");
        createTable(db, TABLE_VOD_STREAMS, VOD_COLUMNS, "stream_id");
        createTable(db, TABLE_SERIES, SERIES_COLUMNS, "series_id");
        createTable(db, TABLE_LIVE_CATEGORIES, CATEGORY_COLUMNS, "category_id");
        createTable(db, TABLE_VOD_CATEGORIES, CATEGORY_COLUMNS, "category_id");
        createTable(db, TABLE_SERIES_CATEGORIES, CATEGORY_COLUMNS, "category_id");
        // Positions are keyed on the pair, so one stream keeps a separate position for each
        // player.
        createTable(db, TABLE_POSITIONS, POSITION_COLUMNS, "stream_id, player");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the login, replacing any account stored before. */
    public void saveAccount(String serverUrl, String username, String password) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_url", serverUrl);
        values.put("username", username);
        values.put("password", password);
        // Delete and insert share one transaction. If the insert throws, endTransaction runs
        // without setTransactionSuccessful, rolls back and keeps the old account.
        db.beginTransaction();
        try {
            db.delete(TABLE_ACCOUNT, null, null);
            db.insert(TABLE_ACCOUNT, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored account, or null when none is stored. */
    public ServerAccount getAccount() {
        Cursor c = getReadableDatabase().query(TABLE_ACCOUNT, ACCOUNT_COLUMNS, null, null, null, null, null);
        try {
            // Only the first row is read, with its columns in ACCOUNT_COLUMNS order: URL,
            // username, password.
            return c.moveToFirst() ? new ServerAccount(c.getString(0), c.getString(1), c.getString(2)) : null;
        } finally {
            c.close();
        }
    }

    public void deleteAccount() {
        // Removes every stored account, so getAccount then returns null.
        getWritableDatabase().delete(TABLE_ACCOUNT, null, null);
    }

    /** Adds a channel to the favourites; adding the same stream id again replaces it. */
    public void addFavorite(String num, String name, String streamType, String streamId, String streamIcon,
                            String epgChannelId, String added, String categoryId, String customSid,
                            String tvArchive, String directSource, String tvArchiveDuration) {
        String[] fields = {num, name, streamType, streamId, streamIcon, epgChannelId, added, categoryId,
                customSid, tvArchive, directSource, tvArchiveDuration};
        ContentValues values = new ContentValues();
        for (int i = 0; i < LIVE_COLUMNS.length; i++) {
            // The keys are quoted like the column names createTable wrote. The values go in by
            // index, so the fields must stay in LIVE_COLUMNS order.
            values.put(quote(LIVE_COLUMNS[i]), fields[i]);
        }
        // REPLACE deletes the row holding the same stream_id and inserts a new one with a new
        // rowid, so a re-added favourite moves to the end of the rowid order that getFavorites
        // uses.
        getWritableDatabase().insertWithOnConflict(TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The favourites in the order they were added. */
    public ArrayList<LiveStream> getFavorites() {
        return readLiveStreams(getReadableDatabase(), TABLE_FAVORITES, null, null);
    }

    public void removeFavorite(String streamId) {
        // Deleting an id that is not stored changes nothing.
        getWritableDatabase().delete(TABLE_FAVORITES, "stream_id = ?", new String[]{streamId});
    }

    /** Reads LiveStreams from a table with LIVE_COLUMNS, in insertion order. */
    static ArrayList<LiveStream> readLiveStreams(SQLiteDatabase db, String table, String selection, String[] args) {
        ArrayList<LiveStream> list = new ArrayList<LiveStream>();
        // Sorting by rowid returns rows in the order they were inserted; a null selection takes
        // the whole table.
        Cursor c = db.query(table, LIVE_COLUMNS, selection, args, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                // Indexes 0 to 11 follow LIVE_COLUMNS, which is also the order of LiveStream's
                // constructor parameters; the two orders must change together.
                list.add(new LiveStream(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8),
                        c.getString(9), c.getString(10), c.getString(11)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
