package com.bravolor.mainmodel.helper;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dictionary.Word;
import text.TextNormalizer;
import logging.Logger;

public class FavoriteDatabase extends SQLiteOpenHelper {

    public static int ACTION_UPDATE = 2;
    private static String DATABASE_FILE_NAME = "database.db";
    private SQLiteDatabase database;
    /**
     * The placeholders are, in order: an extra join clause, the sort column, the sort direction,
     * then the offset and row count for SQLite's "LIMIT offset, count" form.
     */
    String noteItemsQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s  WHERE ii_i_id IS NOT NULL  ORDER BY %s %s  LIMIT %s, %s";
    private Context context;

    /**
     * Builds one JSON object with the arrays "bookmark", "favority", "note", "edit", "history" and
     * "items", plus the package name. A failing section is logged and left partial or empty, and
     * the export still goes on.
     */
    public JSONObject exportData(boolean includeMeta) {
        JSONArray favorites = new JSONArray();
        JSONArray notes = new JSONArray();
        JSONArray edits = new JSONArray();
        JSONArray history = new JSONArray();
        JSONArray bookmarks = new JSONArray();
        JSONArray addedItems = new JSONArray();
        SQLiteDatabase database = getReadableDatabase();

        // Rows whose item has ii_added = 1 are left out here because those items go whole into the
        // "items" array. The IS NULL arm is needed because NULL != 1 is not true in SQL, so rows
        // with a null flag would otherwise drop out.
        Cursor favoriteCursor = database.rawQuery("SELECT * FROM favorite INNER JOIN items_info ON ii_i_id=f_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
        Log.v("dbtrace", "dbtrace: exportData: 1");
        try {
            favoriteCursor.getCount();
            if (favoriteCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    int id = favoriteCursor.getInt(favoriteCursor.getColumnIndex("f_i_id"));
                    int createdDate = favoriteCursor.getInt(favoriteCursor.getColumnIndex("f_created_date"));
                    object.put("id", id);
                    object.put("ts", createdDate);
                    favorites.put(object);
                } while (favoriteCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (favoriteCursor != null && !favoriteCursor.isClosed()) {
                favoriteCursor.close();
            }
        }

        // Same ii_added rule as the favorites query, so user-added items are not exported twice.
        Cursor historyCursor = database.rawQuery(" SELECT * FROM history INNER JOIN items_info ON ii_i_id=hi_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
        try {
            historyCursor.getCount();
            if (historyCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    int id = historyCursor.getInt(historyCursor.getColumnIndex("hi_i_id"));
                    int createdDate = historyCursor.getInt(historyCursor.getColumnIndex("hi_created_date"));
                    object.put("id", id);
                    object.put("ts", createdDate);
                    history.put(object);
                } while (historyCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (historyCursor != null && !historyCursor.isClosed()) {
                historyCursor.close();
            }
        }

        // e_desc is stored as a blob and is turned back into a String with the platform default
        // charset.
        Cursor editCursor = database.rawQuery("SELECT * FROM edit INNER JOIN items_info ON ii_i_id=e_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
        try {
            editCursor.getCount();
            if (editCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    int id = editCursor.getInt(editCursor.getColumnIndex("e_i_id"));
                    String desc = new String(editCursor.getBlob(editCursor.getColumnIndex("e_desc")));
                    int updatedDate = editCursor.getInt(editCursor.getColumnIndex("e_updated_date"));
                    object.put("id", id);
                    object.put("desc", desc);
                    object.put("ts", updatedDate);
                    edits.put(object);
                } while (editCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (editCursor != null && !editCursor.isClosed()) {
                editCursor.close();
            }
        }

        // Notes carry their position as "pos" next to the text.
        Cursor noteCursor = database.rawQuery("SELECT * FROM note INNER JOIN items_info ON ii_i_id=n_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
        try {
            noteCursor.getCount();
            if (noteCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    int id = noteCursor.getInt(noteCursor.getColumnIndex("n_i_id"));
                    String noteText = noteCursor.getString(noteCursor.getColumnIndex("n_note"));
                    int position = noteCursor.getInt(noteCursor.getColumnIndex("n_position"));
                    object.put("id", id);
                    object.put("note", noteText);
                    object.put("pos", position);
                    notes.put(object);
                } while (noteCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (noteCursor != null && !noteCursor.isClosed()) {
                noteCursor.close();
            }
        }

        // Items added by the user are exported whole, with their notes, edits, history and bookmarks
        Cursor itemCursor = database.rawQuery("SELECT * FROM items_info LEFT JOIN (SELECT h.hi_i_id, GROUP_CONCAT(h.hi_created_date) hs FROM history h GROUP BY h.hi_i_id) ON hi_i_id = ii_i_id LEFT JOIN (SELECT b.bi_i_id, GROUP_CONCAT(b.bi_b_id) bm FROM bookmark_items b GROUP BY b.bi_i_id) ON bi_i_id = ii_i_id LEFT JOIN items ON i_id = ii_i_id LEFT JOIN note ON  n_i_id = ii_i_id LEFT JOIN edit ON  e_i_id = ii_i_id LEFT JOIN search_items ON  search_i_id = ii_i_id WHERE ii_added = 1", null);
        try {
            itemCursor.getCount();
            if (itemCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    int id = itemCursor.getInt(itemCursor.getColumnIndex("ii_i_id"));
                    String title = itemCursor.getString(itemCursor.getColumnIndex("ii_i_title"));
                    String searchTitle = itemCursor.getString(itemCursor.getColumnIndex("i_title"));
                    int lang = itemCursor.getInt(itemCursor.getColumnIndex("ii_lang"));
                    String description = new String(itemCursor.getBlob(itemCursor.getColumnIndex("i_body")));
                    boolean favorite = !itemCursor.isNull(itemCursor.getColumnIndex("ii_fav"))
                            && itemCursor.getInt(itemCursor.getColumnIndex("ii_fav")) == 1;
                    boolean note = !itemCursor.isNull(itemCursor.getColumnIndex("ii_note"))
                            && itemCursor.getInt(itemCursor.getColumnIndex("ii_note")) == 1;
                    // Note, edit, history and bookmark columns come from LEFT JOINs and are null
                    // when the item has none, so they fall back to empty strings.
                    String noteText = !itemCursor.isNull(itemCursor.getColumnIndex("n_note"))
                            ? itemCursor.getString(itemCursor.getColumnIndex("n_note")) : "";
                    int notePosition = itemCursor.getInt(itemCursor.getColumnIndex("n_position"));
                    boolean edit = !itemCursor.isNull(itemCursor.getColumnIndex("ii_edited"))
                            && itemCursor.getInt(itemCursor.getColumnIndex("ii_edited")) == 1;
                    String editText;
                    if (!itemCursor.isNull(itemCursor.getColumnIndex("e_desc"))) {
                        editText = new String(itemCursor.getBlob(itemCursor.getColumnIndex("e_desc")));
                    } else {
                        editText = "";
                    }
                    String historyDates = !itemCursor.isNull(itemCursor.getColumnIndex("hs"))
                            ? itemCursor.getString(itemCursor.getColumnIndex("hs")) : "";
                    String bookmarkIds = "";
                    if (!itemCursor.isNull(itemCursor.getColumnIndex("bm"))) {
                        bookmarkIds = itemCursor.getString(itemCursor.getColumnIndex("bm"));
                    }
                    object.put("id", id);
                    object.put("title", title);
                    object.put("searchTitle", searchTitle);
                    object.put("lang", lang);
                    object.put("description", description);
                    object.put("favorite", favorite);
                    object.put("note", note);
                    object.put("noteText", noteText);
                    object.put("notePosition", notePosition);
                    object.put("edit", edit);
                    object.put("editText", editText);
                    JSONArray historyArray = new JSONArray();
                    // The empty check keeps a lone empty string from going to parseInt. A value
                    // that still fails to parse is reported and skipped, so the rest of the array
                    // is kept.
                    if (!historyDates.isEmpty()) {
                        for (String value : historyDates.split(",")) {
                            try {
                                historyArray.put(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    JSONArray bookmarkArray = new JSONArray();
                    if (!bookmarkIds.isEmpty()) {
                        for (String value : bookmarkIds.split(",")) {
                            try {
                                bookmarkArray.put(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    object.put("history", historyArray);
                    object.put("bookmark", bookmarkArray);
                    addedItems.put(object);
                } while (itemCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (itemCursor != null && !itemCursor.isClosed()) {
                itemCursor.close();
            }
        }

        // Bookmark groups are read with their item ids, and each group becomes {id, t, c, ts,
        // items:[{id}]}.
        List list = getBookmarkGroups(true);
        Log.v("dbtrace", "dbtrace: bookmarks size: " + list.size());
        try {
            for (BookmarkGroup group : (List<BookmarkGroup>) list) {
                group.itemIds.size();
            }
            for (BookmarkGroup group : (List<BookmarkGroup>) list) {
                JSONObject object = new JSONObject();
                object.put("id", group.bookmarkId);
                object.put("t", group.title);
                object.put("c", group.color);
                object.put("ts", group.createdDate);
                JSONArray items = new JSONArray();
                for (Integer itemId : (List<Integer>) group.itemIds) {
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("id", itemId.intValue());
                    items.put(itemObject);
                }
                object.put("items", items);
                bookmarks.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object = new JSONObject();
        try {
            object.put("bookmark", bookmarks);
            object.put("favority", favorites);
            object.put("note", notes);
            object.put("edit", edits);
            object.put("history", history);
            object.put("items", addedItems);
            object.put("name", context.getPackageName());
            // Only with includeMeta does the export carry a millisecond timestamp and the app
            // version.
            if (includeMeta) {
                object.put("timestamp", System.currentTimeMillis());
                object.put("version", AppSettings.getAppVersion(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * A lang of 0 means the item is in the source language, otherwise the target language.
     * Sound-alike matching runs only for English. When it finds fewer than two items, related
     * items are used instead.
     */
    public List getSimilarItems(int itemId) {
        Word word = getItem(itemId, false, false);
        List list;
        if ((word.lang == 0 ? AppSettings.getSourceLanguage(context) : AppSettings.getTargetLanguage(context)).equals("en")) {
            list = findSoundAlikeItems(word);
            if (list.size() < 2) {
                list = findRelatedItems(word);
            }
        } else {
            list = findRelatedItems(word);
        }
        return list;
    }

    // Single-word entries with the same first letter whose normalized title matches the given word's
    public List findSoundAlikeItems(Word word) {
        String title = word.title;
        TextNormalizer normalizer = new TextNormalizer();
        String key = normalizer.normalize(word.title);
        if (title != null && !title.trim().equals("") && title.length() != 1) {
            List list = new ArrayList<>();
            // SQL narrows the candidates to other single-word titles with the same first
            // character. The exact match is then done in Java on normalized forms. word.id and
            // word.lang are appended as numbers, and only the prefix goes through a bound
            // parameter.
            String sql = new StringBuilder().append("SELECT * FROM items_info WHERE ii_i_id != ").append(word.id)
                    .append("  AND ").append("ii_i_title").append(" NOT LIKE '% %' AND ").append("ii_i_title")
                    .append(" LIKE ? ")
                    .append(AppSettings.isLanguageFilterEnabled(context) ? " AND ii_lang = " + word.lang : " ").toString();
            Logger.debug("sql: " + sql);
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor;
            try {
                cursor = database.rawQuery(sql, new String[]{word.title.charAt(0) + "%"});
            } catch (RuntimeException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // The flag tells onDatabaseError whether the failure was a missing table; "no such
                // table:" is exactly 14 characters. An empty list is returned either way.
                onDatabaseError(e.getMessage().substring(0, 14).equals("no such table:"));
                return list;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                        String itemTitle = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                        // Candidates are normalized with normalizeCandidate while the key uses
                        // normalize, so the two sides may be treated differently.
                        if (normalizer.normalizeCandidate(itemTitle).equals(key)) {
                            // Matches carry only id and title. The two other constructor fields
                            // are set to 0.
                            list.add(new Word(id, itemTitle, 0, 0));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                // the matches found so far are returned
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * A bookmark group with its title, color, creation time and item ids.
     */
    static class BookmarkGroup {
        String title;
        int color;
        int createdDate;
        List itemIds;
        int bookmarkId;

        /**
         * This constructor sets only the id and leaves itemIds unset. The no-arg constructor is
         * the one that creates the list.
         */
        BookmarkGroup(int bookmarkId) {
            this.bookmarkId = bookmarkId;
        }

        public void addItem(int id) {
            itemIds.add(Integer.valueOf(id));
        }

        /**
         * Groups are equal when their bookmarkId matches, whatever their title, color or items.
         * hashCode returns the id, to agree with this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BookmarkGroup that = (BookmarkGroup) o;
            return bookmarkId == that.bookmarkId;
        }

        @Override
        public int hashCode() {
            return bookmarkId;
        }

        BookmarkGroup() {
            itemIds = new ArrayList<>();
        }
    }

    /**
     * Callbacks for a long-running transfer. Progress is given as bytes received out of total, and
     * failures come as an integer code.
     */
    public interface ProgressCallback {
        void onProgressUpdate(long received, long total);

        void onMessage(String message);

        void onFailure(int code);

        void onCompleted();

        void onChunkReady(long size, int version);

        void onCancelled();
    }

    /**
     * Reports import progress as current out of total. isCancelled is polled so the importer can
     * stop early.
     */
    public interface ImportListener {
        void onProgress(int current, int total);

        boolean isCancelled();
    }
}
