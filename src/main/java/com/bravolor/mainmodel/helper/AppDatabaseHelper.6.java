package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.notes.Note;
import app.resources.AppResources;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import db.seed.DatabaseSeeder;
import sql.Queries;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    private Context context;
    private static String DATABASE_FILE_NAME = "database.db";
    private boolean busy;
    public static String DICTIONARY_NAME = "dictionary66";

    public static int ACTION_UPDATE = 2;
    public static int ACTION_RESTORE = 3;

    public List searchItems(String searchPhrase, int offset, CategoryInfo currentCategoryInfo, boolean isFromUI) {

        List items;

        String originalPhrase = searchPhrase;
        searchPhrase = Helper.normalizeForSearch(searchPhrase, context);

        // A category with mode above zero, opened without a phrase and not from the UI, lists its
        // subcategories instead of items. That list is returned whole on the first page, so any
        // later offset yields an empty list.
        if (currentCategoryInfo != null &&
                currentCategoryInfo.mode>0 && !isFromUI && searchPhrase.isEmpty() ) {

            if (offset>0)
                return new ArrayList<>();

            return getSubCategories(currentCategoryInfo);
        }

        items = new ArrayList<>();


        // Outside a category, a phrase that normalizes to nothing (for example only stripped
        // characters) returns no rows rather than the full unfiltered list.
        if (currentCategoryInfo == null && !originalPhrase.isEmpty() && searchPhrase.isEmpty())
            return items;

        List<String> clauses = new ArrayList<>();


        if (AppPreferences.isTwoLanguageSupported(context)) {
            int pl = AppPreferences.getPrimaryLanguage(context);
            if (pl == 0 || pl == 1)
                clauses.add("ii_lang=" + pl + " ");
        }

        String selectQuery = String.format(Queries.SELECT_COLUMNS,
                AppPreferences.isCategoryModeEnabled(context) ? "c_id, c_title,c_icon,c_index_1, "
                        : " 9, 10, 11, 12, ");

        if (AppPreferences.isFulltextSearchEnabled(context))
            selectQuery += Queries.FULLTEXT_FILTER;
        else
            selectQuery += Queries.LIKE_FILTER;

        selectQuery += AppPreferences.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id "
                : " ";

        CategoryInfo categoryInfo = currentCategoryInfo;

        if (categoryInfo != null && categoryInfo != CategoryInfo.getInstance()) {
            if (categoryInfo.mode == 0) {
                int subId = categoryInfo.id;
                clauses.add("ii_col_int_2 = " + subId);
            } else {
                // For a category with mode above zero, items are kept by the c_index_1 range
                // strictly between total and enabledCount, both bounds excluded.
                clauses.add("c_index_1 > " + categoryInfo.total);
                clauses.add("c_index_1 < " + categoryInfo.enabledCount);
            }
        }

        if (!searchPhrase.isEmpty())
            clauses.add(AppPreferences.isFulltextSearchEnabled(context) ? "i_title MATCH %s " : "ii_col_text_1 LIKE %s ");

        selectQuery += clauses.size() > 0 ? " WHERE " + TextUtils.join(" AND ", clauses) : " ";

        if (!searchPhrase.isEmpty()) {
            if (AppPreferences.isFulltextSearchEnabled(context)) {
                selectQuery = Helper.buildFilteredQuery(context, selectQuery, searchPhrase);
            } else {
                selectQuery = Helper.buildLikeQuery(context, selectQuery, searchPhrase);
            }
        }

        // The union with matching categories is added only for the root category instance or a
        // category whose mode is above zero, and only while category mode is on; an explicit mode
        // 0 category lists its own items only.
        if (AppPreferences.isCategoryModeEnabled(context) && categoryInfo != null &&
                (categoryInfo == CategoryInfo.getInstance() || categoryInfo.mode > 0)) {
            String last = selectQuery;
            String quotedPhrase = searchPhrase.replace("'", "''");
            // Single quotes are doubled because the phrase is spliced into the union query as a
            // SQL literal; "it's" becomes "it''s". Done after the filter is built, so only this
            // copy is escaped.
            selectQuery = String.format(Queries.SEARCH_UNION_QUERY, quotedPhrase, quotedPhrase, last);
        }

        // Pages are fixed at 100 rows; offset is a row count, so the next page is offset + 100.
        selectQuery += " LIMIT " + offset + ",100";

        Log.v("alex", "alex: selectQuery: "+selectQuery);


        SQLiteDatabase dbase = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = dbase.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // A failed query is reported, then routed by message prefix: "no such table:" (14
            // chars) selects the missing-table path with true, anything else with false. The
            // caller still gets an empty list, not null.
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                handleMissingTable(true);
            } else {
                handleMissingTable(false);
            }
            return items;
        }

        // Null is returned here, unlike the empty list returned on a query failure; callers have
        // to handle both.
        if (cursor == null)
            return null;

        try {
            if (cursor.moveToFirst()) {
                do {

                    // rows flagged in column 13 are categories, the rest are dictionary items
                    if (cursor.getInt(13) == 1) {
                        CategoryInfo category = new CategoryInfo();
                        category.id = cursor.getInt(0);
                        category.index = cursor.getInt(1);
                        category.title = cursor.getString(2);
                        category.expanded = !cursor.isNull(4) && cursor.getInt(4) == 1 ? true : false;
                        category.selectedCount = cursor.getInt(5);
                        category.mode = cursor.getInt(6);
                        category.total = cursor.getInt(7);
                        category.enabledCount = cursor.getInt(8);
                        category.visible = !cursor.isNull(9) && cursor.getInt(9) == 1 ? true : false;
                        category.loading = !cursor.isNull(10) && cursor.getInt(10) == 1 ? true : false;
                        category.dirty = !cursor.isNull(11) && cursor.getInt(11) == 1 ? true : false;
                        category.type = DictItem.TYPE_TWO;
                        items.add(category);

                    } else {
                        DictItem dictItem = new DictItem();

                        dictItem.id = cursor.getInt(0);
                        dictItem.title = cursor.getString(1);
                        dictItem.type = DictItem.TYPE_NONE;
                        // Column 8 holds the language only when two-language support is on;
                        // otherwise it is set to 0.
                        dictItem.lang = AppPreferences.isTwoLanguageSupported(context) ? cursor.getInt(8) : 0;
                        dictItem.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1 ? true : false;
                        dictItem.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1 ? true : false;
                        dictItem.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                        dictItem.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1 ? true : false;
                        dictItem.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        dictItem.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                        // Bookmarks are fetched with an extra query per item, and only for items
                        // whose bookmark count is above zero.
                        if (dictItem.bookmarkCount > 0)
                            dictItem.bookmarkList = this.getBookmarksForItem(dictItem.id);

                        if (dictItem.title == null)
                            dictItem.title = "";

                        // Columns 9 to 11 carry category data only in category mode; in the other
                        // mode they hold the constant placeholders and are ignored.
                        if (AppPreferences.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            CategoryInfo ci2 = new CategoryInfo();
                            ci2.id = cursor.getInt(9);
                            ci2.title = cursor.getString(10);
                            ci2.expanded = !cursor.isNull(11) && cursor.getInt(11) == 1 ? true : false;
                            dictItem.categoryItem = ci2;
                        }
                        items.add(dictItem);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed on every exit from row reading, including an exception thrown
            // while mapping a row.
            if (!cursor.isClosed()) {
                cursor.close();
            }

        }
        return items;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logDebug("on Create");
        DatabaseSeeder.seedDatabase(db, this, context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Write-ahead logging is turned off each time the database is opened, so the database runs
        // in its default journal mode.
        db.disableWriteAheadLogging();
    }

    private int currentVersion;
    private int newVersion;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.currentVersion = oldVersion;
        this.newVersion = newVersion;
        busy = true;

        if (context != null) {
            String[] akl = context.getResources().getStringArray(AppResources.ACTION_UPDATE_LIST);
            String packageName = context.getPackageName();
            boolean actionUpdated = false;
            for (int i = 0; i < akl.length; i++) {
                String[] values = akl[i].split("-");
                // Entries of the update list are "old-new" version pairs; malformed or non-numeric
                // entries are skipped. A matching pair, only for this package name, forces an
                // update instead of the regular update task.
                if (values.length == 2 && isNumeric(values[0]) && isNumeric(values[1])) {
                    int v1 = Integer.parseInt(values[0]);
                    int v2 = Integer.parseInt(values[1]);
                    if (oldVersion == v1 && newVersion == v2 && packageName.equals("com.example.lexicon")) {
                        forceUpdate();
                        actionUpdated = true;
                    }
                }
            }
            // The regular update task runs only when no pair matched; with a null context neither
            // path runs.
            if (!actionUpdated)
                startUpdateTask(true);
        }

    }

    public int countItems() {
        SQLiteDatabase dbase = this.getReadableDatabase();
        int res = 0;
        Cursor cursor = null;
        try {
            cursor = dbase.rawQuery(Queries.COUNT_ITEMS_QUERY, null);
            // The count stays 0 when the query returns no row or throws.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                res = cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            // the count stays 0 on failure
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return res;
    }

    public int deleteBookmark(int id) {
        return getWritableDatabase().delete("bookmarks", "b_id = ?", new String[]{"" + id});
    }

    public DictItem getItemById(int id) {
        SQLiteDatabase dbase = this.getReadableDatabase();

        Cursor cursor = null;
        DictItem item = null;
        try {
            // Returns null when no row has this id or the query fails, since exceptions here are
            // swallowed.
            cursor = dbase.rawQuery(Queries.ITEM_BY_ID_QUERY, new String[]{"" + id});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));

                item.body = cursor.getBlob(cursor.getColumnIndex("i_body"));

                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    public int deleteBookmarkItem(int id) {
        return getWritableDatabase().delete("bookmark_items", "bi_id = ? ", new String[]{"" + id});
    }

    public DictItem loadDailyItem(Context context) {

        DictItem item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase dbase = this.getReadableDatabase();
            cursor = dbase.rawQuery(String.format(Queries.DAILY_ITEM_QUERY,
                    AppPreferences.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1 ? true : false;
                item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1 ? true : false;
                // Edited items read their body from e_desc instead of i_body.
                item.body = cursor.getBlob(item.isEdited ? cursor.getColumnIndex("e_desc") : cursor.getColumnIndex("i_body"));
                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                // A null language column maps to language 0.
                item.lang = !cursor.isNull(cursor.getColumnIndex("ii_lang")) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                if (AppPreferences.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                    CategoryInfo ci = new CategoryInfo();
                    ci.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    ci.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.categoryItem = ci;
                }
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Same mapping as the daily item; only the query used to pick the row differs.
     */
    public DictItem loadRandomItem(Context context) {
        DictItem item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase dbase = this.getReadableDatabase();
            cursor = dbase.rawQuery(String.format(Queries.RANDOM_ITEM_QUERY,
                    AppPreferences.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1 ? true : false;
                item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1 ? true : false;
                item.body = cursor.getBlob(item.isEdited ? cursor.getColumnIndex("e_desc") : cursor.getColumnIndex("i_body"));
                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                item.lang = !cursor.isNull(cursor.getColumnIndex("ii_lang")) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                if (AppPreferences.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                    CategoryInfo ci = new CategoryInfo();
                    ci.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    ci.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.categoryItem = ci;
                }
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    public DictItem loadSpecialItem(Context context) {

        DictItem item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase dbase = this.getReadableDatabase();

            cursor = dbase.rawQuery(String.format(Queries.SPECIAL_ITEM_QUERY,
                    AppPreferences.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();

                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1 ? true : false;
                item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1 ? true : false;
                item.body = cursor.getBlob(item.isEdited ? cursor.getColumnIndex("e_desc") : cursor.getColumnIndex("i_body"));
                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                item.lang = !cursor.isNull(cursor.getColumnIndex("ii_lang")) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                if (AppPreferences.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                    CategoryInfo ci = new CategoryInfo();
                    ci.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    ci.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.categoryItem = ci;
                }
            }
        } catch (RuntimeException e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    public void fillFavorites() {
        SQLiteDatabase dbase = this.getWritableDatabase();

        // Inserts 999 rows, each with a random item id between 10 and 6000 inclusive. The date
        // starts 1,000,000,000 ms before now and moves one day forward per row, so most dates land
        // in the future.
        for (int i = 1; i < 1000; i++) {
            ContentValues values = new ContentValues();

            int acc_id = new Random().nextInt(5991) + 10;
            System.out.println("id:" + acc_id);
            values.put("f_i_id", acc_id);
            long a = System.currentTimeMillis() - 1000000000L + i * 3600L * 24L * 1000L;
            values.put("f_created_date", a);
            dbase.insert("favorite", null, values);
        }
    }

    public void fillHistory() {
        SQLiteDatabase dbase = this.getWritableDatabase();

        for (int i = 1; i < 1000; i++) {
            ContentValues values = new ContentValues();

            int acc_id = new Random().nextInt(5991) + 10;
            System.out.println("id:" + acc_id);
            values.put("hi_i_id", acc_id);
            long a = System.currentTimeMillis() - 1000000000L + i * 3600L * 24L * 1000L;
            values.put("hi_created_date", a);
            dbase.insert("history", null, values);
        }
    }

    public long clearNotes() {
        SQLiteDatabase dbase = this.getWritableDatabase();
        long deleted = dbase.delete("note",
                null,
                null);

        return deleted;
    }

    /**
     * Placeholders in order: category join, sort column, sort direction, offset, row count. The
     * join drops notes whose item has no items_info row.
     */
    String noteItemsQuery = " SELECT * from note" + " LEFT JOIN items_info ON n_i_id=ii_i_id %s " + " WHERE ii_i_id IS NOT NULL " + " ORDER BY %s %s " + " LIMIT %s, %s";

    public List loadNotes(int index, int sort, int count) {
        List notes = new ArrayList();

        String sortColumn = "";
        String orderby = "";

        String catCondition = AppPreferences.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        // Sort codes: 3 is title ascending and 2 title descending, both ignoring case; 1 is update
        // date ascending; 0 and any other value give update date descending.
        if (sort == 3) {
            orderby = " COLLATE NOCASE " + Queries.SORT_ASC;
            sortColumn = "ii_i_title";
        } else if (sort == 2) {
            orderby = " COLLATE NOCASE " + Queries.SORT_DESC;
            sortColumn = "ii_i_title";
        } else if (sort == 1) {
            orderby = Queries.SORT_ASC;
            sortColumn= "n_updated_date";
        } else if (sort == 0) {
            orderby = Queries.SORT_DESC;
            sortColumn= "n_updated_date";
        }else {
            orderby = Queries.SORT_DESC;
            sortColumn= "n_updated_date";
        }


        // The chosen sort is stored before the query runs, so it is kept even when the query
        // fails.
        AppPreferences.saveFilterPreference(context, "last_note_sort_column", sortColumn);
        AppPreferences.saveFilterPreference(context, "last_note_sort_type", orderby);

        // A count of zero or below falls back to pages of 100 notes.
        String sql = String.format(noteItemsQuery, catCondition, sortColumn, orderby, index + "", count > 0 ? count : 100);
        SQLiteDatabase dbase = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = dbase.rawQuery(sql, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                handleMissingTable(true);
            } else {
                handleMissingTable(false);
            }
            return notes;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.tag = new DictItem();

                    note.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                    note.setBookId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                    note.setText(cursor.getString(cursor.getColumnIndex("n_note")));
                    note.setType(cursor.getInt(cursor.getColumnIndex("n_position")));
                    // Dates are read with getInt, so values larger than an int are cut down.
                    note.setCreatedAt(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                    note.setUpdatedAt(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
                    note.tag.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    note.tag.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    note.tag.type = DictItem.TYPE_NONE;
                    note.tag.lang = AppPreferences.isTwoLanguageSupported(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    note.tag.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1 ? true : false;
                    note.tag.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1 ? true : false;
                    // Every row comes from the note table, so each item is marked as having a
                    // note.
                    note.tag.hasNote = true;
                    if (AppPreferences.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                        CategoryInfo ci = new CategoryInfo();
                        ci.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        ci.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        ci.expanded = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1 ? true : false;
                        note.tag.categoryItem = ci;
                    }
                    notes.add(note);
                } while (cursor.moveToNext());
            }

        } catch (RuntimeException e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Synchronized so two callers cannot close the shared connection at once. getReadableDatabase
     * may open the database just to close it again.
     */
    public synchronized void closeDatabase() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

}
