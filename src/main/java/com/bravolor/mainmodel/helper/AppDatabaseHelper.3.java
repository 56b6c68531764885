package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import bookmark.ThreadItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import logging.Logger;
import app.notes.Note;
import sql.Queries;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    public static int ACTION_INIT = 1, ACTION_UPDATE = 2, ACTION_RESTORE = 3;

    String notesQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s  WHERE ii_i_id IS NOT NULL  ORDER BY %s %s  LIMIT %s, %s";

    private Context context;

    public int countItemsByLanguage(int lang){
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;
        Cursor cursor = null;
        // Language 2 means no language filter, and every other value is spliced into the WHERE
        // clause as ii_lang. getItemCount and getFavoriteItemIds use 2 for all languages.
        if (lang != 2) selectQuery = String.format(Queries.ITEM_COUNT, " WHERE ii_lang=" + lang);
        else selectQuery = String.format(Queries.ITEM_COUNT , " ");
        try{
            cursor = db.rawQuery(selectQuery, null);
            // With no rows, count stays 0. A RuntimeException thrown before the read also leaves
            // 0, so a failed query cannot be told apart from an empty table.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            // the count read so far is returned
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return count;
    }

    public List getCategoriesByIds(List categoryIds){
        List list = new ArrayList();
        // The ids are joined with commas straight into the SQL text. An empty list yields an empty
        // join, and whether that query is valid depends on the Queries.CATEGORIES_BY_IDS template.
        String selectQuery = String.format(Queries.CATEGORIES_BY_IDS, TextUtils.join(",", categoryIds));
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Only the first 14 characters of the message are compared, so this throws if the
            // message is null or shorter than 14 characters; any other failure still calls
            // handleMissingTable, with false.
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return list;
        }
        try {
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    CategoryInfo item = new CategoryInfo();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.favoriteCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    // A NULL column counts as false; only the stored value 1 sets the flag, so any
                    // other nonzero value reads as false too.
                    item.hasIcon = (!cursor.isNull(cursor.getColumnIndex("c_icon"))) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = (!cursor.isNull(cursor.getColumnIndex("c_is_new"))) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = (!cursor.isNull(cursor.getColumnIndex("c_is_updated"))) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    item.type = DictItem.TYPE_TWO;

                    // new and updated categories go first
                    if (item.isNew || item.isUpdated) {
                        // Flagged rows are inserted at the running position count, so they keep
                        // their cursor order among themselves and all sit ahead of the unflagged
                        // rows, which are appended in cursor order.
                        list.add(count, item);
                        count++;
                    } else {
                        list.add(item);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return list;
    }

    /**
     * Same mapping and ordering as getCategoriesByIds, but it also reads c_col_3 and selects the
     * children of categoryInfo.id.
     */
    public List getSubCategories(CategoryInfo categoryInfo) {
        List list = new ArrayList();
        String selectQuery  = String.format(Queries.SUB_CATEGORIES, categoryInfo.id);
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return list;
        }
        try {
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    CategoryInfo item = new CategoryInfo();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.favoriteCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.hasIcon = (!cursor.isNull(cursor.getColumnIndex("c_icon"))) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = (!cursor.isNull(cursor.getColumnIndex("c_is_new"))) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = (!cursor.isNull(cursor.getColumnIndex("c_is_updated"))) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    item.col3Flag = (!cursor.isNull(cursor.getColumnIndex("c_col_3"))) && cursor.getInt(cursor.getColumnIndex("c_col_3")) == 1;
                    item.type = DictItem.TYPE_TWO;

                    // new and updated categories go first
                    if (item.isNew || item.isUpdated) {
                        list.add(count, item);
                        count++;
                    } else {
                        list.add(item);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return list;
    }

    /**
     * Equality and hash use only bookmarkId, so a throwaway BookmarkGroup(bid) works as a lookup
     * key in indexOf. That constructor leaves itemIds null, so addItem must only be called on
     * groups made with the no-argument constructor.
     */
    static class BookmarkGroup {
        String title;
        int color;
        int createdDate;
        List itemIds;
        int bookmarkId;

        BookmarkGroup(int bid){
            bookmarkId = bid;
        }

        public void addItem(int itemId) {
            itemIds.add(itemId);
        }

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
            itemIds = new ArrayList();
        }
    }

    /**
     * An empty bookmarkIds list drops the bookmark filter, so items from all bookmarks are
     * returned. A limit of 0 or less means no LIMIT.
     */
    public List getBookmarkItemIds(List bookmarkIds, int limit, int sortBy, int lang) {
        List items = new ArrayList();
        String bookmarkQuery;
        if (bookmarkIds.size() > 0) {
            StringBuilder ids = new StringBuilder();
            for (Object id : bookmarkIds) {
                ids.append((ids.length() == 0 ? "" : ",") + id);
            }
            bookmarkQuery = " AND bi_b_id IN (" + ids.toString() + ")";
        } else bookmarkQuery = "";
        String langQuery = lang != 2 ? " AND  ii_lang = " + lang : " ";
        String orderQuery;
        // sortBy 0 gives the newest bookmark, then the newest entry. 2 gives title order, ignoring
        // case. Every other value gives random order, so results differ between calls.
        if (sortBy == 0) orderQuery = " ORDER BY bi_b_id DESC, bi_id DESC ";
        else if (sortBy == 2) orderQuery = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
        else orderQuery = " ORDER BY RANDOM() ";
        String selectQuery = String.format(Queries.BOOKMARK_ITEM_IDS, langQuery, bookmarkQuery, orderQuery, limit > 0 ? (" LIMIT  " + limit) : "");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return items;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    items.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // the ids read so far are returned
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return items;
    }

    public List getAllBookmarks(){
        List bookmarks = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // Unlike the other readers, this query is outside the try block, so a missing table throws
        // to the caller instead of returning an empty list.
        Cursor cursor = db.rawQuery(Queries.ALL_BOOKMARKS, null);
        try {
            if (cursor.moveToFirst()) {
                ThreadItem bookItem;
                do {
                    bookItem = new ThreadItem();
                    bookItem.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookItem.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookItem.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookItem.count = cursor.getInt(cursor.getColumnIndex("itemsCount"));
                    bookItem.createdAt = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                    bookItem.updatedAt = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    bookmarks.add(bookItem);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // the bookmarks read so far are returned
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return bookmarks;
    }

    /**
     * Rows are grouped by b_id with a linear indexOf search, so the cost is quadratic in the
     * number of groups. Bookmarks whose items are missing, untitled or have ii_added set to 1 do
     * not appear at all. The getItems argument is never read.
     */
    public List getBookmarksWithItems(boolean getItems){
        List bookmarks = new ArrayList();
        int bookmarkId, itemId;
        String title;
        int color;
        int createdDate;
        // The return value is discarded here.
        AppUtils.isTwoLanguageSupported(context);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = " SELECT b_id,ii_i_id,b_title,b_color,b_created_date FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id LEFT JOIN items_info ON bi_i_id=ii_i_id WHERE ii_i_id IS NOT NULL AND ii_i_title IS NOT NULL  AND (ii_added!=1 OR ii_added IS NULL)";
        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return bookmarks;
        }
        // This block has no catch clause, so a failure while reading rows propagates after the
        // cursor is closed, instead of returning a partial list.
        try {
            if (cursor.moveToFirst()) {
                do {
                    bookmarkId = cursor.getInt(cursor.getColumnIndex("b_id"));
                    itemId = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    BookmarkGroup bookmarkGroup = new BookmarkGroup(bookmarkId);
                    int index = bookmarks.indexOf(bookmarkGroup);
                    if (index > -1){
                        bookmarkGroup = (BookmarkGroup) bookmarks.get(index);
                        bookmarkGroup.addItem(itemId);
                    } else {
                        title = cursor.getString(cursor.getColumnIndex("b_title"));
                        color = cursor.getInt(cursor.getColumnIndex("b_color"));
                        createdDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                        // This constructor is used because it creates the itemIds list. The id is
                        // then assigned by hand.
                        bookmarkGroup = new BookmarkGroup();
                        bookmarkGroup.bookmarkId = bookmarkId;
                        bookmarkGroup.title = title;
                        bookmarkGroup.color = color;
                        bookmarkGroup.createdDate = createdDate;
                        bookmarkGroup.addItem(itemId);
                        bookmarks.add(bookmarkGroup);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.v("mira", "mira: getbookmark count: "+bookmarks.size());
        return bookmarks;
    }

    public List getBookmarksForItem(int itemId){
        List bookmarkItems = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // Any query failure is thrown to the caller; the finally block only closes the cursor.
        String selectQuery = String.format(Queries.BOOKMARKS_FOR_ITEM, ""+itemId);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                ThreadItem book;
                do {
                    book = new ThreadItem();
                    book.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    book.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmarkItems.add(book);

                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return bookmarkItems;
    }

    public List getBookmarksByIds(List bookmarkIds){
        List bookmarkItems = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // The ids are joined with commas straight into the SQL. An empty list leaves the IN clause
        // empty, which SQLite may accept or reject depending on the template.
        String selectQuery = String.format(Queries.BOOKMARKS_BY_IDS, ""+TextUtils.join(",", bookmarkIds));

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ThreadItem book = new ThreadItem();
                    book.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    book.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    book.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmarkItems.add(book);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return bookmarkItems;
    }

    public List getFavoriteItemIds(int limit, int sortBy) {
        return queryFavoriteItemIds(limit, sortBy, 2);
    }

    public List queryFavoriteItemIds(int limit, int sortBy, int lang) {
        List items = new ArrayList();
        Cursor cursor;
        String query = "";

        if (sortBy == 0) query = " ORDER BY f_id DESC ";
        else if (sortBy == 2) query = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
        else query = " ORDER BY RANDOM() ";

        // The language filter and ORDER BY follow the same rules as getBookmarkItemIds: 2 means
        // all languages, and a limit of 0 or less means unlimited.
        query = String.format(Queries.FAVORITE_ITEMS, lang == 2 ? " " : " AND ii_lang = "+lang+" ", query, limit > 0 ? (" LIMIT "+limit) : "");
        Logger.log("select query: "+query);
        SQLiteDatabase db = this.getReadableDatabase();
        try
        {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return items;
        }
        try {
            if (cursor.moveToFirst()) {

                do {
                    items.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // the ids read so far are returned
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return items;
    }

    /**
     * The category is stored in ii_col_int_2. This method does not touch c_i_count, so
     * updateCategoryItemCount must be called afterwards to keep the counts in sync.
     */
    public boolean setItemCategory(int itemId, int categoryId){
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        int n = 0;
        ContentValues values = new ContentValues();
        values.put("ii_col_int_2", categoryId);
        n = db.update("items_info", values, "ii_i_id = ? ",
                new String[]{"" + itemId});
        // Returns true when at least one row matched, so false also covers an item id that does
        // not exist.
        if (n >= 1) {
            result = true;
        }
        return result;
    }

    public int getItemCount() {
        return countItemsByLanguage(2);
    }

    /**
     * This recounts the items from items_info rather than adjusting the count by a delta, so it is
     * correct however many reassignments were made before it.
     */
    public void updateCategoryItemCount(int categoryId){
        String selectQuery  = "UPDATE category SET c_i_count = (SELECT COUNT(*) "+
                " FROM items_info WHERE  ii_col_int_2 = c_id) WHERE c_id="+categoryId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(selectQuery);
    }

    public boolean updateNote(Note note) {
        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;
        ContentValues values = new ContentValues();
        values.put("n_note", note.getText());
        values.put("n_position", note.getType());
        values.put("n_updated_date", note.getUpdatedAt());

        n = db.update("note", values, "n_id = ? ",
                new String[]{"" + note.getId()});

        if (n >= 1) {
            result = true;
        }

        return result;
    }

    public boolean updateEditDescription(DictItem info, String description) {
        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;
        ContentValues values = new ContentValues();
        // The description is stored as a UTF-8 byte blob, not as TEXT, so readers must decode it
        // as bytes.
        values.put("e_desc", description.getBytes(Charset.forName("UTF-8")));
        // The time is in whole seconds since the epoch, cast to int; this overflows for times
        // after early 2038.
        values.put("e_updated_date", (int) (System.currentTimeMillis() / 1000L));

        n = db.update("edit", values, "e_i_id = ? ",
                new String[]{"" + info.id});

        if (n >= 1) {
            result = true;
        }

        return result;
    }

    public boolean deleteItem(int itemId) {
        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;
        n = db.delete("items_info", "ii_i_id = ?",
                new String[]{"" + itemId});

        if (n >= 1) {
            result = true;
        }

        return result;
    }

    public boolean deleteEdit(int itemId) {
        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;

        n = db.delete("edit", "e_i_id = ?",
                new String[]{"" + itemId});

        if (n >= 1) {
            result = true;
        }

        return result;
    }
    public boolean deleteNote(int noteId) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;

        n = db.delete("note", "n_id = ?",
                new String[]{"" + noteId});

        if (n >= 1) {
            result = true;
        }

        return result;
    }

    public int updateBookmark(ThreadItem book) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b_title", book.title);
        values.put("b_color", book.color);
        values.put("b_created_date", book.createdAt);
        values.put("b_updated_date", book.updatedAt);

        // Returns the number of rows updated, where 0 means no bookmark has that id.
        return db.update("bookmarks", values, "b_id = ? ",
                new String[]{"" + book.id});
    }

    public long addHistory(int itemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("hi_i_id", itemId);

        // Returns the new row id, or -1 if the insert failed.
        return db.insert("history", null, values);
    }

    public long addBookmarkItem(int itemId, int bookmarkId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("bi_i_id", itemId);
        values.put("bi_b_id", bookmarkId);
        logDebug("add bookmark: itemId:"+itemId+"; bookmarkId:"+bookmarkId);
        return db.insert("bookmark_items", null, values);

    }

    /**
     * Returns ACTION_INIT if the item is now a favorite, whether it was added or forceAdd kept it.
     * Returns ACTION_UPDATE if exactly one row was removed. Otherwise returns ACTION_RESTORE: on a
     * lookup failure, on a delete that did not remove exactly one row, or on a failed insert.
     */
    public int toggleFavorite(int itemId, boolean forceAdd) {
        int status = ACTION_RESTORE;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        int favoriteCount;

        try {
            cursor = db.rawQuery(Queries.FAVORITE_BY_ITEM, new String[]{String.valueOf(itemId)});
            // Only the row count is needed here. The cursor is closed before any write is made.
            favoriteCount = cursor.getCount();
        } catch (Exception e) {
            return status;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (favoriteCount > 0 &&  forceAdd) {
            // add item to favorite without removing
            status = ACTION_INIT;
        }

        else if (favoriteCount > 0) {
            long i = db.delete("favorite", "f_i_id="
                    + itemId, null);

            // Duplicate favorite rows for the item all get deleted, but then i is greater than 1,
            // so the status stays ACTION_RESTORE.
            if (i == 1) {
                status = ACTION_UPDATE;

            }

        } else {
            ContentValues values = new ContentValues();
            values.put("f_i_id", itemId);

            long id = db.insert("favorite", null, values);

            if (id > 0) {
                // successfully added to favorite
                status = ACTION_INIT;
            }
            logDebug("add favorite: id: "+itemId);
        }

        return status;
    }

}
