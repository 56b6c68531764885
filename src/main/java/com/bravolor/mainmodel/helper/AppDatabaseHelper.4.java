package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import bookmark.ThreadItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.dictionary.PageRef;
import java.util.ArrayList;
import java.util.List;
import logging.Logger;
import app.notes.Note;
import sql.Queries;
import app.ui.JoinHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    public List getFavorites(int offset, int limit, int sortOption) {
        List<DictItem> items = new ArrayList<>();
        boolean withSortingExtraColumn = AppUtils.isTwoLanguageSupported(context);

        String andExtraColumnSorting = " COLLATE NOCASE " ;

        String fieldToSort;
        String descAsc;
        // Sort options: 3 is title A to Z and 2 is title Z to A, both case-insensitive. 1 is
        // oldest favorite first, and anything else is newest first.
        if (sortOption == 3) {
            fieldToSort = "ii_i_title";
            descAsc = andExtraColumnSorting + Queries.ASC;
        } else if (sortOption == 2) {
            fieldToSort = "ii_i_title";
            descAsc = andExtraColumnSorting + Queries.DESC;
        } else if (sortOption == 1) {
            fieldToSort = "f_id";
            descAsc = Queries.ASC;
        } else {
            fieldToSort = "f_id";
            descAsc = Queries.DESC;
        }

        // The chosen column and direction are saved so a later query can reuse the last favorites
        // sort.
        AppUtils.saveFilterPreference(context, "last_favorite_sort_column", fieldToSort);
        AppUtils.saveFilterPreference(context, "last_favorite_sort_type", descAsc);

        // The category columns exist only when this join is added. The row mapping below reads
        // them only under the same mode check.
        String LEFT_JOIN_CATEGORY = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "";
        // A limit of zero or below falls back to 100 rows. The offset and limit are numbers
        // formatted straight into the SQL text.
        String generatedSelectQuery = String.format(Queries.SELECT_FAVORITES, LEFT_JOIN_CATEGORY, fieldToSort, descAsc, offset + "", limit > 0 ? limit : 100);

        Logger.log("favorite: selectQuery: " + generatedSelectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(generatedSelectQuery, null);
        } catch (RuntimeException ex){
            ex.printStackTrace();
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (ex.getMessage().substring(0,14).equals("no such table:")){
                handleMissingTable(true);
            }else {
                handleMissingTable(false);
            }
            return items;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.id = (c.getInt(c.getColumnIndex("ii_i_id")));
                    item.title = (c.getString(c.getColumnIndex("ii_i_title")));
                    item.type = (DictItem.TYPE_NONE);
                    // ii_lang is read only when two languages are supported; otherwise the
                    // language is always 0.
                    item.language = ((withSortingExtraColumn) ? c.getInt(c.getColumnIndex("ii_lang")) : 0);
                    // Every row here comes from the favorites query, so the flag is set without
                    // reading a column.
                    item.favorite = (1);
                    // dates stored in milliseconds are converted to seconds
                    item.date = ((c.getLong(c.getColumnIndex("f_created_date")) > Integer.MAX_VALUE) ? (int) (c.getLong(c.getColumnIndex("f_created_date")) / 1000) : c.getInt(c.getColumnIndex("f_created_date")));
                    // A NULL flag column counts as false; only the value 1 counts as true.
                    item.edited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.added = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1;

                    if (AppUtils.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("ii_col_int_2"))) {
                        item.category = new CategoryInfo();
                        item.category.id = c.getInt(c.getColumnIndex("c_id"));
                        item.category.title = c.getString(c.getColumnIndex("c_title"));
                        item.category.hasIcon = !c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1;
                    }

                    items.add(item);
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return items;
    }


    public boolean insertNote(Note note) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("n_i_id", note.getBookId());
        values.put("n_note", note.getText());
        values.put("n_position", note.getType());


        // insert row
        long id = db.insert("note", null, values);
        // SQLiteDatabase.insert returns -1 on failure. The note keeps its old id in that case, and
        // the new row id is only stored on success.
        if (id < 0) {
            return false;
        }

        // The row id is narrowed to int to fit the note's id field.
        note.setId((int) id);
        return true;
    }

    public int countNewItems(int latestHistoryDateReceivedFromServer) {
        // Language 2 counts history rows from both languages that are newer than the given date.
        return countItems(latestHistoryDateReceivedFromServer, 2);
    }

    public int findItemIdByTitle(String title, int languageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        // -1 is returned when no row matches the title and language.
        int returnValue = -1;
        try {
            c = db.rawQuery(Queries.SELECT_ITEM_ID_BY_TITLE, new String[]{title, languageId + ""});
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c.getInt(c.getColumnIndex("ii_i_id"));
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return returnValue;
    }

    public int countItems(int date, int languageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        int returnValue = 0;
        Cursor c = null;
        try {
            // language 2 means both languages
            String stateCondition = (languageId != 2 ? " AND ii_lang = " + languageId : " ");
            String historyCondition = date > 0 ? " AND hi_created_date > " + date :
                    "";
            String finalQuery = String.format(Queries.SELECT_HISTORY_FILTERED, stateCondition, historyCondition);
            c = db.rawQuery(finalQuery, null);
            returnValue = c.getCount();
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return returnValue;
    }

    public List getItemIds(int number, int afterDate, int sortOption, int languageId) {
        List<Integer> items = new ArrayList<>();
        String selectQuery;

        String state = (languageId != 2 ? " AND ii_lang = " + languageId + " " : " ");
        String orderBy = " ORDER BY RANDOM() ";

        // Sort 2 is by title, sort 0 puts the newest history first, and any other value is random
        // order.
        if(sortOption==2){
            orderBy = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
        }
        if(sortOption==0){
            orderBy = " ORDER BY hi_id DESC ";
        }

        String history = afterDate > 0 ? " AND hi_created_date > " + afterDate :
                "";
        // A number of 0 or less returns every matching id with no LIMIT.
        String limit = number > 0 ? " LIMIT " + number : "";
        selectQuery = String.format(Queries.SELECT_HISTORY_ITEM_IDS, state + history, orderBy, limit);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(selectQuery, null);
        } catch (RuntimeException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (ex.getMessage().substring(0,14).equals("no such table:")){
                handleMissingTable(true);
            }else {
                handleMissingTable(false);
            }
            return items;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    items.add(c.getInt(c.getColumnIndex("ii_i_id")));
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return items;
    }

    public List getHistory(int sortOption, int offset) {
        // History pages are always 100 rows long when fetched through this method.
        return getHistoryPage(offset, 100, sortOption);
    }


    public List getHistoryPage(int offset, int limit, int sortOption) {
        List<PageRef> items = new ArrayList<>();

        String fieldToSort;
        String descAsc;

        String andExtraColumnSorting = " COLLATE NOCASE " ;
        // Sort options: 1 is oldest first, 5 is least viewed first, 4 is most viewed first, 3 and
        // 2 are title ascending and descending without case, and anything else is newest first.
        if (sortOption == 1) {
            descAsc = Queries.ASC;
            fieldToSort = "hi_id";
        } else if (sortOption == 5) {
            descAsc = Queries.ASC;
            fieldToSort = "viewcount";
        } else if (sortOption == 4) {
            descAsc = Queries.DESC;
            fieldToSort = "viewcount";
        } else if (sortOption == 3) {
            descAsc = andExtraColumnSorting + Queries.ASC;
            fieldToSort = "ii_i_title";
        } else if (sortOption == 2) {
            descAsc = andExtraColumnSorting + Queries.DESC;
            fieldToSort = "ii_i_title";
        } else {
            descAsc = Queries.DESC;
            fieldToSort = "hi_id";
        }


        // This stores the history sort so it can be restored later, in the same way as the
        // favorites sort.
        AppUtils.saveFilterPreference(context, "last_history_sort_column", fieldToSort);
        AppUtils.saveFilterPreference(context, "last_history_sort_type", descAsc);


        String LEFT_JOIN_CATEGORY = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        String generatedSelectQuery;
            // descAsc is passed twice because the SELECT_HISTORY template takes the direction in
            // two places.
            generatedSelectQuery = String.format(Queries.SELECT_HISTORY, LEFT_JOIN_CATEGORY, fieldToSort, descAsc, descAsc, offset + "", limit + "");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(generatedSelectQuery, null);
        } catch (RuntimeException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (ex.getMessage().substring(0,14).equals("no such table:")){
                handleMissingTable(true);
            }else {
                handleMissingTable(false);
            }
            return items;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    PageRef item = new PageRef();
                    // dates stored in milliseconds are converted to seconds
                    item.historyDate = (c.getLong(c.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE) ? (int) (c.getLong(c.getColumnIndex("hi_created_date")) / 1000) : c.getInt(c.getColumnIndex("hi_created_date"));
                    item.historyId = (c.getInt(c.getColumnIndex("hi_id")));
                    item.viewCount = (c.getInt(c.getColumnIndex("viewcount")));
                    item.id = (c.getInt(c.getColumnIndex("ii_i_id")));
                    item.title = (c.getString(c.getColumnIndex("ii_i_title")));
                    item.language = (AppUtils.isTwoLanguageSupported(context) ? c.getInt(c.getColumnIndex("ii_lang")) : 0);
                    // A NULL favorite column becomes 0 instead of failing to read.
                    item.favorite = (c.isNull(c.getColumnIndex("ii_fav")) ? 0 : c.getInt(c.getColumnIndex("ii_fav")));
                    item.edited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.added = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1;

                    if (AppUtils.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))) {
                        item.category = new CategoryInfo();
                        item.category.id = c.getInt(c.getColumnIndex("c_id"));
                        item.category.title = c.getString(c.getColumnIndex("c_title"));
                        item.category.hasIcon = !c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1;
                    }
                    items.add(item);
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return items;
    }

    public DictItem findItemByLetters(int languageId, int lengthOfTitle, int index, String listOfLettersTogether) {
        DictItem item = null;

        Cursor c = null;
        SQLiteDatabase db = this.getReadableDatabase();
        boolean twoLangaugeSupported = AppUtils.isTwoLanguageSupported(context);
        try {
            List<String> parts = new ArrayList<>();
            List<String> extraConditions = new ArrayList<>();

            // The separator and affixes turn the letters into an SQL IN list, for example
            // ('x','y').
            listOfLettersTogether = JoinHelper.Companion.joinCharacters("','", "('", "')", listOfLettersTogether);
            for (int i = 1; i <= lengthOfTitle; i++) {
                // Each character position gets its own alias, a1 to aN, so each one can be matched
                // against the allowed letters in the WHERE clause.
                parts.add("substr(ii_i_title," + i + ",1)" + " a" + i);
                extraConditions.add("a" + i + " in " + listOfLettersTogether);
            }
            parts.add("ii_i_id");
            parts.add("ii_i_title");
            // pseudo-random but stable ordering derived from the item id
            parts.add("((1103515245*ii_i_id+12345)%2147483648) order_column");

            if (twoLangaugeSupported) {
                extraConditions.add("ii_lang = " + languageId);
            }
            // Adding a length check alongside the per-position checks keeps out longer titles
            // whose first N characters happen to match.
            extraConditions.add("LENGTH(ii_i_title) = " + lengthOfTitle);
            String selectQuery = "SELECT " + JoinHelper.Companion.joinWithAffixes(",", "", "", parts) + " FROM items_info WHERE " + JoinHelper.Companion.joinWithAffixes(" AND ", "", "", extraConditions) + " ORDER BY order_column ";

            Log.v("tracedb", "tracedb: sql:" + selectQuery);


            try {
                c = db.rawQuery(selectQuery, null);
                // The index wraps over the matching rows. With 7 matches, index 9 selects row 2 of
                // the stable order, so the same index always picks the same word.
                int positionToSelectFrom = index % c.getCount();
                if (c.getCount() > 0) {
                    c.moveToPosition(positionToSelectFrom);
                    item = new DictItem();
                    item.id = (c.getInt(c.getColumnIndex("ii_i_id")));
                    item.title = (c.getString(c.getColumnIndex("ii_i_title")));
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return item;
    }

    public DictItem getItemDetails(int id, boolean introduction, boolean withCategory) {
        DictItem item = null;
        boolean twoLanguageSupported = AppUtils.isTwoLanguageSupported(context);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            String LEFT_JOIN_CATEGORY = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
            String selectQuery = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id LEFT JOIN edit ON ii_i_id=e_i_id" + LEFT_JOIN_CATEGORY + " WHERE " + "ii_i_id" + "=?";
            c = db.rawQuery(selectQuery, new String[]{id + ""});
            if (c.getCount() > 0) {
                c.moveToFirst();
                item = new DictItem();
                item.id = (c.getInt(c.getColumnIndex("ii_i_id")));
                item.title = (c.getString(c.getColumnIndex("ii_i_title")));
                item.language = (twoLanguageSupported ? c.getInt(c.getColumnIndex("ii_lang")) : 0);
                item.favorite = (c.isNull(c.getColumnIndex("ii_fav")) ? 0 : c.getInt(c.getColumnIndex("ii_fav")));
                item.hasNote = !c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1;
                item.edited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                item.added = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                // Edited items show the text from the edit table, e_desc, instead of the original
                // i_body.
                if (item.edited) {
                    item.body = (c.getBlob(c.getColumnIndex("e_desc")));
                } else {
                    item.body = (c.getBlob(c.getColumnIndex("i_body")));
                }

                if (AppUtils.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))) {
                    item.category = new CategoryInfo();
                    item.category.id = c.getInt(c.getColumnIndex("c_id"));
                    item.category.title = c.getString(c.getColumnIndex("c_title"));
                    item.category.hasIcon = !c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1;
                }

                // Bookmarks are loaded with a second query, only when introduction is requested.
                if (introduction) {
                    item.bookmarks = (getBookmarks(id));
                }
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return item;
    }

    /**
     * Removes all entries linked to the bookmark and returns how many rows were deleted.
     */
    public int deleteBookmark(final int bookmarkId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("bookmark_items", "bi_b_id = ?",
                new String[]{bookmarkId + ""});
    }

    public DictItem getItemByTitle(String title, boolean withSecondLanguage, boolean withDetail) {
        Log.v("trace", "trace: getItem1: " + title);
        DictItem item = null;

        AppUtils.isTwoLanguageSupported(context);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            // The LENGTH comparison is an extra condition on top of the equality; only rows whose
            // title length equals the argument's length match.
            c = db.rawQuery("SELECT * FROM items_info WHERE ii_i_title = ? AND LENGTH(ii_i_title)=LENGTH(?)", new String[]{title, title});
            if (c.getCount() > 0) {
                c.moveToFirst();
                item = new DictItem();
                item.id = (c.getInt(c.getColumnIndex("ii_i_id")));

                Log.v("trace", "trace: getItem2: " + item.id);
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return item;
    }

    public List getBookmarks(final int bookId) {
        List<ThreadItem> bookmarkList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // Each bookmark thread attached to the given item becomes one ThreadItem with its id,
            // title and color.
            c = db.rawQuery(Queries.SELECT_ITEM_BOOKMARKS, new String[]{bookId + ""});
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    ThreadItem thread = new ThreadItem();
                    thread.id = (c.getInt(c.getColumnIndex("b_id")));
                    thread.title = (c.getString(c.getColumnIndex("b_title")));
                    thread.color = (c.getInt(c.getColumnIndex("b_color")));
                    bookmarkList.add(thread);
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return bookmarkList;
    }

}
