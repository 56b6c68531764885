package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import database.Queries;
import app.dictionary.DictItem;
import app.dictionary.PageRef;
import format.TextFormatter;
import app.notes.Note;
import app.ui.JoinHelper;
import ui.StrikeListTagHandler;

/**
 * Read-side lookups for dictionary items, history, notes and item lists, plus bulk deletes of user
 * data. Each query closes its own cursor before returning.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    /**
     * Returns the id of the first row whose title matches, or null when the query throws or finds
     * nothing.
     */
    public Integer findItemIdByTitle2(String title, int dictionNumber) {
        // Dictionary 1 normalizes the title with the second language's locale. Any other number
        // uses the first language's code.
        String lang = dictionNumber == 1 ? AppUtils.getSecondLanguage(context) : AppUtils.getFirstLanguageCode(context);
        title = Helper.normalizeWithLocale(title,context,new Locale(lang));

        String query;
        String selectQuery;
        String selectValue;
        Integer itemId = null;

        // The language filter is appended only when two languages are supported. Otherwise the
        // match covers every row.
        if (AppUtils.isTwoLanguageSupported(context))
            query = " AND ii_lang = " + dictionNumber;
        else
            query =" ";

        String specialCharBeginning = AppUtils.getSpecialCharBeginning(context);
        String specialCharEnd = AppUtils.getSpecialCharacter(context);

        // In full-text mode each character of the title is followed by a space, and the whole is
        // wrapped in the configured begin and end markers. For "cat" the value is begin + "c a t "
        // + end. It must match the stored i_title format exactly.
        if (AppUtils.isFulltextSearchEnabled(context)){
            String input = specialCharBeginning;
            for (int i = 0; i < title.length(); i++) {
                input += title.charAt(i) + " ";
            }
            input += specialCharEnd;
            selectQuery = "SELECT ii_i_id FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id WHERE i_title=? "+query;
            selectValue = input;
        }else {
            selectQuery = "SELECT ii_i_id FROM items_info WHERE ii_col_text_1=?"+query;
            // Without full-text search, only the begin marker is prefixed to the normalized title.
            selectValue = specialCharBeginning + title;
        }

        Log.v("devlog","devlog: selectQuery: "+selectQuery);

        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c;
        try {
            c = db.rawQuery(selectQuery, new String[]{selectValue});
        } catch (RuntimeException e) {
            return null;
        }

        if (c == null)
            return null;

        try {
            // Only the first matching row is used, even when several rows share the title.
            if (c.moveToFirst()) {
                itemId = c.getInt(c.getColumnIndex("ii_i_id"));
            }

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(!c.isClosed()) {
                c.close();
            }
        }
        return itemId;
    }


    /**
     * Placeholders, in order: extra join, order column, order direction, offset, row count.
     */
    String noteItemsQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s  WHERE ii_i_id IS NOT NULL  ORDER BY %s %s  LIMIT %s, %s";


    /**
     * The page number is bound as the query's only argument. Returns an empty list if the query
     * fails.
     */
    public List getHistoryList (int page) {
        List historyList = new ArrayList();
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(Queries.HISTORY_BY_PAGE, new String[]{""+page});
            if (c.moveToFirst()) {
                do {
                    PageRef historyItem = new PageRef();
                    historyItem.id = c.getInt(c.getColumnIndex("hi_id"));
                    // Stored dates above Integer.MAX_VALUE are taken as milliseconds and cut to
                    // seconds. For example, 1700000000000 becomes 1700000000. Smaller values are
                    // read as seconds unchanged.
                    historyItem.createdDate =  c.getLong(c.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE  ? (int)(c.getLong(c.getColumnIndex("hi_created_date")) / 1000L) : c.getInt(c.getColumnIndex("hi_created_date"));
                    historyList.add(historyItem);
                } while (c.moveToNext());
            }
        } catch (RuntimeException ignored){

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return historyList;
    }

    /**
     * Returns null when the item has no note or the query fails. Only the first row is read.
     */
    public Note getNote(int itemId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Note note = null;
        Cursor c = null;
        try {
            c = db.rawQuery(Queries.NOTE_BY_ITEM,
                    new String[]{"" + itemId});

            if (c.getCount() > 0) {
                c.moveToFirst();
                note = new Note();
                // The note's book id is the requested item id, not a column value.
                note.setBookId(itemId);
                note.setId(c.getInt(c.getColumnIndex("n_id")));
                note.setText(c.getString(c.getColumnIndex("n_note")));
                note.setType(c.getInt(c.getColumnIndex("n_position")));
                note.setCreatedAt(c.getInt(c.getColumnIndex("n_created_date")));
                note.setUpdatedAt(c.getInt(c.getColumnIndex("n_updated_date")));
            }
        } catch (RuntimeException ignored){

        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
        return note;
    }

    /**
     * Empties only bookmark_items and returns the number of deleted rows.
     */
    public long clearBookmarkItems () {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("bookmark_items", null, null);
    }


    /**
     * Builds one query for all the given ids. Optional columns and joins are added for the
     * category mode and for notes. Returns an empty list if the query throws, or null if no cursor
     * comes back.
     */
    public List getItemsByIds(int[] itemIdList, boolean withContent, boolean withNote) {
        List items = new ArrayList();

        boolean isCompressorSupported = AppUtils.isCompressorSupported(context);
        boolean isSecondLanguageSupported = AppUtils.isTwoLanguageSupported(context);

        // The category column and its join must both be on or both be off. Otherwise the query
        // names c_id without the table that provides it.
        String categoryBranch = AppUtils.isCategoryModeEnabled(context) ? "c_id, c_title," : "";
        String catJoin = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : "";

        // Ids are joined as "3,7,12" for an IN list. An empty array leaves this string empty.
        String itemIds = "";
        for (int itemId : itemIdList)
            if (itemIds.isEmpty())
                itemIds = "" + itemId;
            else
                itemIds = itemIds + "," + itemId;

        String noteBranch = withNote ? "n_i_id,n_note," : "";
        String noteJoin = withNote ? " LEFT JOIN note ON n_i_id = ii_i_id" : "";

        // The argument order must match the placeholder order in ITEMS_BY_IDS: note columns,
        // category columns, category join, note join, id list.
        String query = String.format(Queries.ITEMS_BY_IDS, noteBranch, categoryBranch, catJoin ,noteJoin, itemIds);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        try {
            c = db.rawQuery(query,null);
        } catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return items;
        }
        if(c == null) return null;

        try {
            if(c.moveToFirst()){
                do {
                    DictItem currentItem = new DictItem();
                    currentItem.id = c.getInt(c.getColumnIndex("ii_i_id"));
                    currentItem.title = c.getString(c.getColumnIndex("ii_i_title"));
                    currentItem.edited = c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    currentItem.added = c.getInt(c.getColumnIndex("ii_added")) == 1;
                    currentItem.language = isSecondLanguageSupported ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
                    currentItem.hasNote = !c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1;

                    // Null titles become empty so callers can use the title without a null check.
                    if (currentItem.title == null)
                        currentItem.title = "";

                    if (withContent){
                        // Edited items take their body from e_desc. All others use i_body.
                        byte[] body = c.getBlob(currentItem.edited ?  c.getColumnIndex("e_desc") : c.getColumnIndex("i_body"));
                        // Only original rows are gzip-decompressed when the compressor is on.
                        // Edited and added rows hold plain text.
                        String convertedBody = isCompressorSupported && !currentItem.edited && !currentItem.added ? Helper.decompressGzip(body) : new String(body);
                        TextFormatter formatter = new TextFormatter(context);

                        // HTML produced by the formatter is reduced to plain text. The tag handler
                        // covers the strike and list tags.
                        Spanned replacement = Html.fromHtml(formatter.format("", convertedBody), null, new StrikeListTagHandler());
                        String finalBody = replacement.toString();

                        // A note, when present, is placed above the body with a "---" line between
                        // them.
                        if(withNote && !c.isNull(c.getColumnIndex("n_i_id")))
                            finalBody = c.getString(c.getColumnIndex("n_note")) + "\n" + "---\n" + finalBody;

                        // The category title is prepended last, so it ends up above the note.
                        if (AppUtils.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))){
                            finalBody = c.getString(c.getColumnIndex("c_title")) + "\n\n" + finalBody;
                        }

                        currentItem.body = finalBody;
                    }
                    items.add(currentItem);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!c.isClosed())
                c.close();
        }

        return items;
    }


    /**
     * Falls back to 1 when the table is empty or the query fails.
     */
    public int queryFirstInt() {
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c = null;
        int firstID = 1;
        try {
            c = db.rawQuery(Queries.FIRST_ID, null);
            if (c.getCount() > 0){
                c.moveToFirst();
                firstID = c.getInt(0);
            }
        } catch (RuntimeException ignored){
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return firstID;
    }


    /**
     * Counts titles of exactly numberOfLetters characters in which every character is one of
     * lettersParam's characters. Repeats are allowed.
     */
    public int countItemsMatchingLetters(int idx, int numberOfLetters, String lettersParam) {
        List<String> querySelectTmp = new ArrayList<>();
        List<String> whereTmp = new ArrayList<>();

        StringBuilder letterList = new StringBuilder("(");
        String[] letterArgs = new String[lettersParam.length()];
        for (int i = 0; i < lettersParam.length(); i++) {
            // Numbered placeholders let each position's IN list reuse the same arguments. For
            // "abc" the list is "(?1,?2,?3)", bound to "a", "b", "c".
            letterList.append(i == 0 ? "" : ",").append("?").append(i + 1);
            letterArgs[i] = String.valueOf(lettersParam.charAt(i));
        }
        letterList.append(")");
        String letters = letterList.toString();

        for (int j = 1; j <= numberOfLetters; j++) {
            // Each position j gets its own alias aj, taken with substr(title, j, 1).
            querySelectTmp.add("substr(ii_i_title," + j + ",1) a" + j);
            whereTmp.add("a" + j + " in " + letters);
        }

        querySelectTmp.add("ii_i_id");
        querySelectTmp.add("ii_i_title");

        if (AppUtils.isTwoLanguageSupported(context))
            whereTmp.add("ii_lang = " + idx);

        // The exact length keeps longer titles with a matching prefix out of the count.
        whereTmp.add("LENGTH(ii_i_title) = " + numberOfLetters);

        String querySelect = JoinHelper.Companion.joinWithAffixes(",", "", "", querySelectTmp);
        String where= JoinHelper.Companion.joinWithAffixes(" AND ", "", "", whereTmp);
        String sql = "SELECT " + querySelect + " FROM items_info WHERE " + where;

        Log.v("devlogdb","devlogdb: sql:"+sql);

        int count = 0;
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, letterArgs);
            count = c.getCount();
        } catch (RuntimeException ignored){
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return count;
    }


    /**
     * Child rows in bookmark_items are deleted before bookmarks. Only the bookmarks count is
     * returned.
     */
    public long clearBookmarks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("bookmark_items", null, null);
        return db.delete("bookmarks", null, null);
    }

    /**
     * mysData values filter on ii_col_int_2. depalData 0 or 1 limits the language, and any other
     * value applies no language filter. A limit of 0 or less means no LIMIT.
     */
    public List getItemIds(int limit, int depalData, List mysData) {
        List itemList = new ArrayList();

        StringBuilder where = new StringBuilder();
        String limitQuery = "";
        if(mysData != null && mysData.size() > 0){
            StringBuilder ids = new StringBuilder();
            for (Integer id : (List<Integer>) mysData){
                ids.append(ids.length() == 0 ? ""  : ",").append(id);
            }
            // The " AND " is added only when an earlier condition exists, so the clause never
            // starts with it.
            if(where.length() > 0)
                where.append(" AND ");

            where.append("ii_col_int_2 IN (" + ids.toString() + ")");
        }

        if (depalData == 0){
            if(where.length() > 0)
                where.append(" AND ");
            where.append(" ii_lang = 0 ");
        } else if (depalData == 1){
            if(where.length() > 0)
                where.append(" AND ");
            where.append("  ii_lang = 1 ");
        }

        if (limit > 0)
            limitQuery = "LIMIT " + limit;
        String selectQuery = String.format(Queries.ITEM_IDS,
                where.length() > 0 ? " WHERE " + where.toString() : "",
                limitQuery);


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        try {
            c = db.rawQuery(selectQuery,null);
        } catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Errors beginning with "no such table:" are reported as a missing table. Any other
            // error is passed as false.
            if (e.getMessage().substring(0, 14).equals("no such table:"))
                handleMissingTable(true);
            else
                handleMissingTable(false);
            return itemList;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    int itemID = c.getInt(c.getColumnIndex("ii_i_id"));
                    itemList.add(itemID);
                } while (c.moveToNext());
            }
        }catch (RuntimeException ignored){
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }

        return itemList;
    }

    public long clearFavorites() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("favorite", null, null);
    }

    /**
     * Same filters as getItemIds, plus single-word titles only. Titles with a space, hyphen,
     * comma, equals sign, dot or parenthesis are skipped, and titles must be longer than four
     * characters.
     */
    public List getSimpleItemIds(int limit, int depalData, List mysData) {
        List itemList = new ArrayList();


        StringBuilder where = new StringBuilder();
        String limitQuery = "";
        if(mysData != null && mysData.size() > 0){
            StringBuilder ids = new StringBuilder();
            for (Integer id : (List<Integer>) mysData){
                ids.append(ids.length() == 0 ? ""  : ",").append(id);
            }
            if(where.length() > 0)
                where.append(" AND ");

            where.append("ii_col_int_2 IN (" + ids + ")");
        }

        if (depalData == 0){
            if(where.length() > 0)
                where.append(" AND ");
            where.append(" ii_lang = 0 ");
        } else if (depalData == 1){
            if(where.length() > 0)
                where.append(" AND ");
            where.append("  ii_lang = 1 ");
        }

        // The title conditions always apply, so this query always has a WHERE clause.
        if(where.length() > 0)
            where.append(" AND ");

        where.append(" ii_i_title NOT LIKE '% %'")
                .append(" AND ii_i_title NOT LIKE '%-%' ")
                .append(" AND ii_i_title NOT LIKE '%,%' ")
                .append(" AND ii_i_title NOT LIKE '%=%' ")
                .append(" AND ii_i_title NOT LIKE '%.%' ")
                .append(" AND ii_i_title NOT LIKE '%)%' ")
                .append(" AND ii_i_title NOT LIKE '%(%' ")
                .append(" AND LENGTH(ii_i_title) > 4");



        if (limit > 0)
            limitQuery = "LIMIT " + limit;
        String selectQuery = String.format(Queries.ITEM_IDS,
                where.length() > 0 ? " WHERE " + where : "",
                limitQuery);


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        try {
            c = db.rawQuery(selectQuery,null);
        } catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:"))
                handleMissingTable(true);
            else
                handleMissingTable(false);
            return itemList;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    int itemID = c.getInt(c.getColumnIndex("ii_i_id"));
                    itemList.add(itemID);
                } while (c.moveToNext());
            }
        }catch (RuntimeException ignored){
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }

        return itemList;
    }


    public long clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("history", null, null);
    }

    /**
     * Same filters as getItemIds, but returns DictItem objects carrying the id and title.
     */
    public List getItemList(int limit, int depalData, List mysData) {
        List itemList = new ArrayList();

        StringBuilder where = new StringBuilder();
        String sql = "";

        if(mysData != null && mysData.size() > 0){
            StringBuilder ids = new StringBuilder();
            for (Integer id : (List<Integer>) mysData){
                ids.append(ids.length() == 0 ? ""  : ",").append(id);
            }
            if(where.length() > 0)
                where.append(" AND ");

            where.append("ii_col_int_2 IN (" + ids.toString() + ")");
        }

        if (depalData == 0){
            if(where.length() > 0)
                where.append(" AND ");

            where.append(" ii_lang = 0 ");

        }else if (depalData == 1){
            if(where.length() > 0)
                where.append(" AND ");
            where.append("  ii_lang =1 ");
        }

        if (limit > 0)
            sql = "LIMIT " + limit;
        String selectQuery = String.format(Queries.ITEM_TITLES,
                where.length() > 0 ? " WHERE " + where.toString() : "",
                sql);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        try {
            c = db.rawQuery(selectQuery,null);
        } catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:"))
                handleMissingTable(true);
            else
                handleMissingTable(false);
            return itemList;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    int itemID = c.getInt(c.getColumnIndex("ii_i_id"));
                    String itemTitle = c.getString(c.getColumnIndex("ii_i_title"));
                    // The two trailing zeros are passed to the constructor as they are; no
                    // language or other flag is read from the row.
                    itemList.add(new DictItem(itemID, itemTitle,0,0));
                } while (c.moveToNext());
            }
        }catch (RuntimeException ignored){
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }

        return itemList;
    }


    public long deleteHistoryBefore(int before) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("history",  "hi_created_date > ? ", new String[]{""+before});
    }

}
