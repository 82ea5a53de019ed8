/*
 * Wraps an AccountStore and writes the server's JSON arrays into its tables, one row per object,
 * with each listed field stored as text. It reads the rows back ordered by rowid, so lists keep
 * the order they were added in. Live streams come back as LiveStream objects through
 * AccountStore.readLiveStreams, categories as Category objects, and movies and series as maps
 * keyed by field name. Rows missing from a newer array stay until a clear method empties the
 * table.
 */
package com.synolix.tvstreamingpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synolix.tvstreamingpro.EPG.ChannelEntry;
import com.synolix.tvstreamingpro.model.Category;
import com.synolix.tvstreamingpro.model.LiveStream;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cached server content (live, VOD and series streams and their categories, stored from the
 * server's JSON arrays with the field names as columns) and the watch positions, in AccountStore's
 * database. Adding an entry whose id is already stored replaces it.
 */
public class LocalDbWriter {

    /**
     * Every call goes through this helper's getWritableDatabase, for reads as well as writes.
     */
    private final AccountStore store;

    public LocalDbWriter(Context context) {
        store = new AccountStore(context);
    }

    SQLiteDatabase db() {
        return store.getWritableDatabase();
    }

    /** Stores each object of the array as a row of table, one column per field name. */
    private void addRows(String table, String[] columns, JSONArray array) {
        // The whole array is written in one transaction. The rows commit together at
        // endTransaction, and an exception before setTransactionSuccessful rolls all of them back.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Elements that are not JSON objects are skipped rather than failing the batch.
                if (item == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                for (String column : columns) {
                    // optString stores a missing field as an empty string and a number as its
                    // text; for example, stream_id 101 is stored as "101".
                    values.put(AccountStore.quote(column), item.optString(column));
                }
                // The table's primary key decides replacement: stream_id for streams, series_id
                // for series, category_id for categories.
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each add method pairs a table with its column array; a caller that wants the table to match
     * the new array exactly clears it first.
     */
    public void addLiveStreams(JSONArray streams) {
        addRows(AccountStore.TABLE_LIVE_STREAMS, AccountStore.LIVE_COLUMNS, streams);
    }

    public void addLiveCategories(JSONArray categories) {
        addRows(AccountStore.TABLE_LIVE_CATEGORIES, AccountStore.CATEGORY_COLUMNS, categories);
    }

    public void addVodStreams(JSONArray streams) {
        addRows(AccountStore.TABLE_VOD_STREAMS, AccountStore.VOD_COLUMNS, streams);
    }

    public void addVodCategories(JSONArray categories) {
        addRows(AccountStore.TABLE_VOD_CATEGORIES, AccountStore.CATEGORY_COLUMNS, categories);
    }

    public void addSeries(JSONArray series) {
        addRows(AccountStore.TABLE_SERIES, AccountStore.SERIES_COLUMNS, series);
    }

    public void addSeriesCategories(JSONArray categories) {
        addRows(AccountStore.TABLE_SERIES_CATEGORIES, AccountStore.CATEGORY_COLUMNS, categories);
    }

    /** Empties the live, VOD and series streams. */
    public void clearContent() {
        SQLiteDatabase db = db();
        db.delete(AccountStore.TABLE_LIVE_STREAMS, null, null);
        db.delete(AccountStore.TABLE_VOD_STREAMS, null, null);
        db.delete(AccountStore.TABLE_SERIES, null, null);
    }

    /** Empties the live, VOD and series categories. */
    public void clearCategories() {
        SQLiteDatabase db = db();
        db.delete(AccountStore.TABLE_LIVE_CATEGORIES, null, null);
        db.delete(AccountStore.TABLE_VOD_CATEGORIES, null, null);
        db.delete(AccountStore.TABLE_SERIES_CATEGORIES, null, null);
    }

    public void clearLiveStreams() {
        db().delete(AccountStore.TABLE_LIVE_STREAMS, null, null);
    }

    public void clearLiveCategories() {
        db().delete(AccountStore.TABLE_LIVE_CATEGORIES, null, null);
    }

    /** Empties the content, the categories and the watch positions. */
    public void clearAll() {
        // Favourites and the account are not touched.
        clearContent();
        clearCategories();
        db().delete(AccountStore.TABLE_POSITIONS, null, null);
    }

    /** The live categories in server order. */
    public ArrayList<Category> getCategories() {
        // Only live categories; the VOD and series categories go through the same reader with
        // their own tables.
        return readCategories(AccountStore.TABLE_LIVE_CATEGORIES);
    }

    ArrayList<Category> readCategories(String table) {
        ArrayList<Category> list = new ArrayList<Category>();
        // Rowid order is insertion order, which matches the server's array order when the table
        // was emptied before the add.
        Cursor c = db().query(table, AccountStore.CATEGORY_COLUMNS, null, null, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                list.add(new Category(c.getString(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The live streams of a category; type "all" takes every stream type, else only that stream_type. */
    public ArrayList<LiveStream> getLiveStreams(String type, String categoryId) {
        // type must not be null, since equals is called on it.
        if (type.equals("all")) {
            // String.valueOf turns a null category id into the text "null" rather than a null bind
            // argument.
            return AccountStore.readLiveStreams(db(), AccountStore.TABLE_LIVE_STREAMS, "category_id = ?",
                    new String[]{String.valueOf(categoryId)});
        }
        return AccountStore.readLiveStreams(db(), AccountStore.TABLE_LIVE_STREAMS,
                "category_id = ? AND stream_type = ?", new String[]{String.valueOf(categoryId), type});
    }

    /** Name, icon and stream id of every live stream, for the guide. */
    public ArrayList<ChannelEntry> getChannelEntries() {
        ArrayList<ChannelEntry> list = new ArrayList<ChannelEntry>();
        // Only three columns are queried, in the order the setters below read them by index.
        Cursor c = db().query(AccountStore.TABLE_LIVE_STREAMS, new String[]{"name", "stream_icon", "stream_id"},
                null, null, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                ChannelEntry entry = new ChannelEntry();
                entry.setName(c.getString(0));
                entry.setIconUrl(c.getString(1));
                entry.setStreamId(c.getString(2));
                list.add(entry);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores the position (ms) where the player ("IJK" or "EXO") stopped the stream. */
    public void savePosition(String player, String streamId, String position) {
        ContentValues values = new ContentValues();
        values.put("stream_id", streamId);
        values.put("player", player);
        values.put("position", position);
        // With the (stream_id, player) key, a later save for the same pair overwrites the earlier
        // position.
        db().insertWithOnConflict(AccountStore.TABLE_POSITIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored position (ms) of the stream for that player, 0 when none. */
    public int getPosition(String streamId, String player) {
        // Both the stream id and the player must match, so a position saved by one player is not
        // used by the other.
        Cursor c = db().query(AccountStore.TABLE_POSITIONS, new String[]{"position"}, "stream_id = ? AND player = ?",
                new String[]{streamId, player}, null, null, null);
        try {
            // The position is stored as text and parsed back: "125000" gives 125000, and text that
            // is not an int throws NumberFormatException.
            return c.moveToFirst() ? Integer.parseInt(c.getString(0)) : 0;
        } finally {
            c.close();
        }
    }

    /** Deletes the stream's positions for every player. */
    public void deletePosition(String streamId) {
        db().delete(AccountStore.TABLE_POSITIONS, "stream_id = ?", new String[]{streamId});
    }

    /** The VOD categories in server order. */
    public ArrayList<Category> getVodCategories() {
        return readCategories(AccountStore.TABLE_VOD_CATEGORIES);
    }

    /** The series categories in server order. */
    public ArrayList<Category> getSeriesCategories() {
        return readCategories(AccountStore.TABLE_SERIES_CATEGORIES);
    }

    /** The movies of a category, each a map of its field names to values. */
    public ArrayList<HashMap<String, String>> getVodStreams(String categoryId) {
        return readRows(AccountStore.TABLE_VOD_STREAMS, AccountStore.VOD_COLUMNS, categoryId);
    }

    /** The series of a category, each a map of its field names to values. */
    public ArrayList<HashMap<String, String>> getSeries(String categoryId) {
        return readRows(AccountStore.TABLE_SERIES, AccountStore.SERIES_COLUMNS, categoryId);
    }

    private ArrayList<HashMap<String, String>> readRows(String table, String[] columns, String categoryId) {
        // The query needs quoted names because of cast, while the map keys stay unquoted, so
        // callers use row.get("cast").
        String[] quoted = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            quoted[i] = AccountStore.quote(columns[i]);
        }
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor c = db().query(table, quoted, "category_id = ?", new String[]{categoryId}, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < columns.length; i++) {
                    // Cursor index i matches columns[i] because the projection was built from the
                    // same array.
                    row.put(columns[i], c.getString(i));
                }
                list.add(row);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
