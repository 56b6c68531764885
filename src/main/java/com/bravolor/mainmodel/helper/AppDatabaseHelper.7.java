package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.notes.Note;
import bookmark.Folder;
import bookmark.ThreadItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import database.DbContract;
import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    String noteItemsQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s  WHERE ii_i_id IS NOT NULL  ORDER BY %s %s  LIMIT %s, %s";
    private Context context;

    public long addBookmark(ThreadItem threadItem) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b_title", threadItem.title);
        values.put("b_color", threadItem.color);

        logDebug("add bookmark: title:" + threadItem.title+"; color:"+threadItem.color);

        // Inserting Row
        long bookmarkItemId = db.insert("bookmarks", null, values);

        return bookmarkItemId;
    }

    public int removeBookmarkItem(int threadItemId, int itemId) {

        SQLiteDatabase db = this.getWritableDatabase();

        // It's a good practice to use parameter ?, instead of concatenate string
        return db.delete("bookmark_items", "bi_b_id = ? AND bi_i_id = ?",
                new String[]{threadItemId + "", itemId + ""});

    }

    public List smartSearch(String query) {
        List result = new ArrayList();
        // Lower-casing uses the app locale so it matches how search text is compared.
        query = query.toLowerCase(AppUtils.getLocale(context));
        query = Helper.buildWordQuery(context, DbContract.SEARCH_TABLE, query);
        // Results are capped at the first 100 rows.
        query += " LIMIT 0, 100";

        Logger.log("smart search: query: " + query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);

            return result;
        }

        if (cursor == null) {
            return null;
        }

        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {

                    DictItem depositCollection = new DictItem();
                    depositCollection.id = cursor.getInt(cursor
                            .getColumnIndex("search_i_id"));
                    depositCollection.title = cursor.getString(cursor
                            .getColumnIndex("ii_i_title"));

                    result.add(depositCollection);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }

        return result;

    }

    public boolean addBookmarkItem(Folder folder) {
        // The pair is checked first so the same item is never added twice to one bookmark; false
        // means it was already there or the insert failed.
        if(hasRow(folder.details.id,folder.latest.id))
            return false;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("bi_b_id", folder.latest.id);
        values.put("bi_i_id", folder.details.id);

        long id = db.insert("bookmark_items", null, values);

        if (id < 0)
            return false;

        // On success the folder is refreshed in place with the new row id and reloaded item and
        // bookmark details.
        folder.id = (int) id;
        folder.details = getItemDetails(folder.details.id, false, false);
        folder.latest = getBookmark(folder.latest.id);
        folder.details.bookmarkItemId = folder.id;

        return true;
    }

    public long deleteHistory(int itemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is an int, so concatenating it into the clause cannot alter the SQL.
        return db.delete("history", "hi_i_id=" + itemId, null);
    }

    public DictItem loadItemAt(int position, Context context) {

        // order_column gives a stable pseudo-random order derived from the item id
        String query = "SELECT *, ((1103515245*ii_i_id+12345)%2147483648) order_column " +
                " FROM items_info LEFT JOIN edit ON ii_i_id=e_i_id" +
                (!AppUtils.isCategoryModeEnabled(context) ? "" : " LEFT JOIN category ON c_id = ii_col_int_2") +
                " LEFT JOIN items" +
                " ON ii_i_id=i_id" +
                " ORDER BY order_column ";
        Log.v("devlogdb", "devlogdb: sql:" + query);

        DictItem depositCollection = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);

            // The modulo runs before the count check, so an empty result set raises
            // ArithmeticException here; it lands in the RuntimeException handler and null is
            // returned. For non-empty sets any position wraps, e.g. position 25 over 10 rows reads
            // row 5.
            int positionPerPage = position % cursor.getCount();

            if (cursor.getCount() > 0) {
                cursor.moveToPosition(positionPerPage);

                depositCollection = new DictItem();
                depositCollection.id = cursor.getInt(cursor
                        .getColumnIndex("ii_i_id"));
                depositCollection.title = cursor.getString(cursor
                        .getColumnIndex("ii_i_title"));
                depositCollection.body = cursor.getBlob(cursor
                        .getColumnIndex("i_body"));
                depositCollection.isEdited = !cursor.isNull(cursor
                        .getColumnIndex("ii_edited")) &&
                        cursor.getInt(cursor
                                .getColumnIndex("ii_edited")) == 1;
                depositCollection.isAdded = !cursor.isNull(cursor
                        .getColumnIndex("ii_added")) &&
                        cursor.getInt(cursor
                                .getColumnIndex("ii_added")) == 1;
                depositCollection.favorite = cursor.isNull(cursor
                        .getColumnIndex("ii_fav")) ? 0 :
                        cursor.getInt(cursor
                                .getColumnIndex("ii_fav"));
                // Edited items take their body from the edit table's e_desc instead of i_body,
                // which replaces the value read a few lines above.
                depositCollection.body = cursor.getBlob(depositCollection.isEdited
                        ? cursor.getColumnIndex("e_desc") :
                        cursor.getColumnIndex("i_body"));
                depositCollection.lang = cursor.isNull(cursor
                        .getColumnIndex("ii_lang")) ? 0 :
                        cursor.getInt(cursor
                                .getColumnIndex("ii_lang"));
                // The c_id and c_title columns exist only when the category join was added, so
                // this check must use the same setting that built the query.
                if (AppUtils.isCategoryModeEnabled(context) &&
                        !cursor.isNull(cursor
                                .getColumnIndex("c_id"))) {
                    depositCollection.categoryItem = new CategoryInfo();
                    depositCollection.categoryItem.id = cursor.getInt(cursor
                            .getColumnIndex("c_id"));
                    depositCollection.categoryItem.title = cursor.getString(cursor
                            .getColumnIndex("c_title"));
                }
            }

        } catch (RuntimeException ex) {
            ex.printStackTrace();

            Log.v("devlogdb", "devlogdb: " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return depositCollection;
    }

    /**
     * New categories are top-level with zero counts; c_s_title holds the lower-cased title for
     * searching.
     */
    public int addCategory(CategoryInfo categoryItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("c_p_id", 0);
        values.put("c_title", categoryItem.title);
        values.put("c_s_title", categoryItem.title.toLowerCase());
        values.put("c_i_count", 0);
        values.put("c_f_count", 0);
        values.put("c_col_3", 1);

        long id = db.insert("category", null, values);

        // Returns -1 when the insert fails.
        return (int) id;
    }

    public boolean deleteNote2(int noteId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("note", "n_id=" + noteId, null) > 0;
    }

    public boolean importBackup(JSONObject json, ProgressListener listener) {


        SQLiteDatabase db = getWritableDatabase();
        try {

            if (json.has("favority")) {

                JSONArray array = json.getJSONArray("favority");

                int length = array.length();

                for (int j = 0; j < array.length(); j++) {
                    // Cancelling stops only the current section; later sections still run and the
                    // method still returns true.
                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    //insert db
                    String sql = "INSERT INTO favorite (f_i_id) SELECT " + id + " WHERE NOT EXISTS(SELECT 1 FROM favorite WHERE f_i_id = " + id + ");";

                    db.execSQL(sql);

                    if (listener != null)
                        listener.onProgress(j, length);
                }
            }

            if (json.has("note")) {

                JSONArray array = json.getJSONArray("note");

                int length = array.length();

                for (int j = 0; j < array.length(); j++) {
                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    String note = ((JSONObject)array.get(j)).getString("note");
                    int pos = ((JSONObject)array.get(j)).getInt("pos");

                    Note n = new Note();
                    n.setBookId(id);
                    n.setText(note);
                    n.setType(pos);

                    insertNote(n);

                    if (listener != null)
                        listener.onProgress(j, length);
                }
            }

            if (json.has("edit")) {

                JSONArray array = json.getJSONArray("edit");

                int length = array.length();

                for (int j = 0; j < array.length(); j++) {
                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    String desc = ((JSONObject)array.get(j)).getString("desc");
                    int ts = ((JSONObject)array.get(j)).getInt("ts");

                    DictItem c = new DictItem();
                    c.id = id;

                    saveEdit(c, desc, ts);

                    if (listener != null)
                        listener.onProgress(j, length);
                }
            }

            if (json.has("history")) {
                JSONArray array;
                int length;
                try {
                    array = json.getJSONArray("history");
                    length = array.length();

                } catch (JSONException ex) {
                    // A bad "history" array closes the database and returns false, although
                    // earlier sections have already been written; no transaction wraps the import.
                    ex.printStackTrace();
                    db.close();
                    return false;
                }

                for (int j = 0; j < array.length(); j++) {

                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    int ts = ((JSONObject)array.get(j)).getInt("ts");
                    // A missing or non-positive timestamp is replaced by the current time in
                    // seconds, which also means the duplicate check can no longer match an earlier
                    // import of that entry.
                    if(ts<1)
                        ts = (int) (System.currentTimeMillis()/1000);


                    //insert db
                    String sql = "INSERT INTO history (hi_i_id,hi_created_date) SELECT "+id+","+ts+" WHERE NOT EXISTS(SELECT 1 FROM history WHERE hi_i_id="+id+" AND hi_created_date="+ts+");";

                    db.execSQL(sql);

                    if (listener != null)
                        listener.onProgress(j, length);

                }
            }

            // Maps each backup bookmark id to the id it has in this database; the later "items"
            // section resolves per-item bookmark references through it, so bookmarks must be
            // imported before items.
            HashMap<Integer, Integer> bookmarkItems = new HashMap<>();
            if (json.has("bookmark")) {
                JSONArray bookmarks;
                int length = 0;
                bookmarks = json.getJSONArray("bookmark");

                // Total progress for bookmarks counts their nested items, not the bookmarks, so
                // counter advances once per item across all bookmarks.
                for (int j = 0; j < bookmarks.length(); j++) {
                    if (((JSONObject)bookmarks.get(j)).has("items"))
                        length += ((JSONObject)bookmarks.get(j)).getJSONArray("items").length();
                }

                int counter=0;
                for (int i = 0; i < bookmarks.length(); i++) {

                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    Log.v("devlog", "devlog: bookmark 2. #"+i);

                    // A bookmark without "id" is stored under key -1, so several such bookmarks
                    // overwrite one another in the map.
                    int id = -1;
                    if(((JSONObject)bookmarks.get(i)).has("id"))
                        id = ((JSONObject)bookmarks.get(i)).getInt("id");
                    int ts = ((JSONObject)bookmarks.get(i)).getInt("ts");
                    int color = ((JSONObject)bookmarks.get(i)).getInt("c");
                    String title = ((JSONObject)bookmarks.get(i)).getString("t");

                    //insert db
                    String sql = "INSERT INTO bookmarks(b_title,b_color,b_created_date) SELECT ?,?,? WHERE NOT EXISTS(SELECT 1 FROM bookmarks WHERE b_title = ? and b_color = ? and b_created_date=?);";

                    db.execSQL(sql, new String[]{title,color+"",ts+"",title,color+"",ts+""});

                    int realBId = -1;

                    Cursor cur = null;
                    try
                    {
                        // The row is looked up by the same three values rather than by insert id,
                        // because execSQL returns no id and the row may already have existed.
                        cur = db.rawQuery("SELECT * FROM bookmarks WHERE b_title=? AND b_color=? AND b_created_date=?", new String[]{title,color+"",ts+""});

                        if (cur.getCount() > 0) {
                            cur.moveToFirst();
                            realBId = cur.getInt(
                                    cur.getColumnIndex("b_id"));
                        }
                    }
                    catch(RuntimeException ex)
                    {

                    }

                    finally {
                        if (cur != null && !cur.isClosed())
                            cur.close();
                    }

                    // maps the backup's bookmark id to the id stored in this database
                    bookmarkItems.put(id, realBId);

                    // Items are attached only when the bookmark row was found; realBId stays -1 if
                    // the lookup failed or threw.
                    if(realBId > -1 && ((JSONObject)bookmarks.get(i)).has("items")) {

                        JSONArray items = ((JSONObject) bookmarks.get(i)).getJSONArray("items");

                        for (int j = 0; j < items.length(); j++) {
                            if (listener != null && listener.isCancelled())
                            {
                                break;
                            }

                            int thread = ((JSONObject) items.get(j)).getInt("id");
                            sql = "INSERT INTO bookmark_items(bi_b_id,bi_i_id) SELECT ?,? WHERE NOT EXISTS(SELECT 1 FROM bookmark_items WHERE bi_b_id=? and bi_i_id=?);";

                            db.execSQL(sql, new String[]{realBId+"",thread+"",realBId+"",thread+""});

                            if (listener != null)
                                listener.onProgress(counter, length);

                            counter++;
                        }
                    }
                }


            }

            if (json.has("items")) {

                JSONArray array = json.getJSONArray("items");

                int length = array.length();

                for (int j = 0; j < array.length(); j++) {

                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    String title = ((JSONObject)array.get(j)).getString("title");
                    String searchTitle = ((JSONObject)array.get(j)).getString("searchTitle");
                    int lang = ((JSONObject)array.get(j)).getInt("lang");
                    String desc = ((JSONObject)array.get(j)).getString("description");

                    boolean fav = ((JSONObject)array.get(j)).getBoolean("favorite");
                    boolean note = ((JSONObject)array.get(j)).getBoolean("note");
                    String noteText = ((JSONObject)array.get(j)).getString("noteText");
                    int notePos = ((JSONObject)array.get(j)).getInt("notePosition");
                    boolean edit = ((JSONObject)array.get(j)).getBoolean("edit");
                    String editText = ((JSONObject)array.get(j)).getString("editText");
                    JSONArray history = ((JSONObject)array.get(j)).getJSONArray("history");
                    JSONArray bookmark = ((JSONObject)array.get(j)).getJSONArray("bookmark");


                    DictItem c = new DictItem();
                    c.title = title;
                    // Items are matched by title, not by the id in the backup, since ids may
                    // differ between databases.
                    c.id = getItemIdByTitle(c);

                    // title not found: add it as a user item
                    if(c.id == -1)
                    {
                        c.title = title;
                        c.lang = lang;
                        c.description = desc;
                        insertUserItem(c);
                    }

                    if(fav)
                        toggleFavorite(c.id, false);

                    if(note)
                    {
                        Note n = new Note();
                        n.setBookId(c.id);
                        n.setText(noteText);
                        n.setType(notePos);

                        insertNote(n);
                    }

                    if(edit)
                    {
                        // A timestamp of -1 leaves e_updated_date unset, so the column takes
                        // whatever default the table defines.
                        saveEdit(c, editText, -1);
                    }

                    for (int k = 0; k < history.length(); k++) {

                        int his = history.getInt(k);

                        insertHistory(c.id, his);
                    }

                    for (int k = 0; k < bookmark.length(); k++) {

                        int bm = bookmark.getInt(k);

                        // Bookmark references absent from the map, such as those from a backup
                        // without a "bookmark" section, are skipped.
                        if(bookmarkItems.containsKey(bm))
                        {
                            int id2 = bookmarkItems.get(bm);
                            insertBookmarkItem(c.id,id2);
                        }
                    }

                    if (listener != null)
                        listener.onProgress(j, length);
                }
            }
        } catch (JSONException | SQLException ex) {
            ex.printStackTrace();
            db.close();
            return false;
        }

        db.close();
        return true;
    }

    /**
     * Progress values are zero-based; cancellation is polled before each record.
     */
    public interface ProgressListener {
        void onProgress(int progress, int maximum);
        boolean isCancelled();
    }

    public boolean saveEdit(DictItem item, String desc, int ts) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("e_i_id", item.id);
        // The description is stored as UTF-8 bytes; readers fetch e_desc with getBlob.
        v.put("e_desc", desc.getBytes(Charset.forName("UTF-8")));
        // Only non-negative timestamps are written.
        if(ts > -1)
            v.put("e_updated_date", ts);

        long id=-1;
        try
        {
            id =  db.insert("edit", null, v);
        }
        catch(SQLiteConstraintException ex)
        {
            ex.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return id >= 0;
    }
}
