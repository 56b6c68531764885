package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import bookmark.ThreadItem;
import app.donate.WordGeneratorDialog;
import app.dictionary.CategoryInfo;
import model.Word;
import com.bravolor.mainmodel.helper.BookmarkFilter;
import com.bravolor.mainmodel.helper.FilterType;
import com.bravolor.mainmodel.helper.HistoryFilter;
import com.bravolor.mainmodel.helper.HistoryPeriod;
import com.bravolor.mainmodel.helper.SearchFilter;
import sql.Queries;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    /**
     * Returns the id of the item after, before or at random from the given item,
     * within the given filters
     * @param filters list of filters to use to the query
     * @param generatorType next/previous/random
     * @param word the id of the current item
     * @return id of the found item, or -1
     */
    public int findAdjacentItemId(List filters, WordGeneratorDialog.GeneratorType generatorType, int word) {
        SearchFilter extraFilter1 = null;

        // indexOf relies on SearchFilter equality matching on the filter type, so a fresh
        // SearchFilter of a type finds the caller's instance; the casts below assume the found
        // instance has the matching subclass.
        int filterPosition = filters.indexOf(new SearchFilter(FilterType.ALL));
        if (filterPosition > -1) {
            extraFilter1 = (SearchFilter) filters.get(filterPosition);
        }

        filterPosition = filters.indexOf(new SearchFilter(FilterType.FAVORITE));
        SearchFilter      extraFilter2     = (filterPosition > -1) ? (SearchFilter)     filters.get(filterPosition) : null;

        filterPosition = filters.indexOf(new SearchFilter(FilterType.BOOKMARK));
        BookmarkFilter    bookmarkFilter   = (filterPosition > -1) ? (BookmarkFilter)   filters.get(filterPosition) : null;

        filterPosition = filters.indexOf(new SearchFilter(FilterType.HISTORY));
        HistoryFilter     historyFilter    = (filterPosition > -1) ? (HistoryFilter)    filters.get(filterPosition) : null;

        filterPosition = filters.indexOf(new SearchFilter(FilterType.NOTE));
        SearchFilter      noteFilter       = (filterPosition > -1) ? (SearchFilter)     filters.get(filterPosition) : null;

        filterPosition = filters.indexOf(new SearchFilter(FilterType.CATEGORY));
        BookmarkFilter    categoryFilter   = (filterPosition > -1) ? (BookmarkFilter)   filters.get(filterPosition) : null;

        int sortType = AppPreferences.getCurrentListType(this.context);

        String customOrderType = Queries.SORT_ASC;

        List queryJoins = new ArrayList();
        List wheres = new ArrayList();
        List wheresJoined = new ArrayList();
        List extraColumns = new ArrayList();
        List extraClauses = new ArrayList();
        List orders = new ArrayList();

        String customOrderColumn = "ii_i_id";

        // ALL excludes every other filter; otherwise the filters below add up, with their where
        // clauses ORed, while each later filter whose list sort is active overwrites the sort
        // column and type.
        if (extraFilter1 != null) {
            // With the ALL filter only the id position is used; other filters in the list are
            // ignored and the order stays ii_i_id.
            wheresJoined.add("( ii_i_id" + (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? "<" : ">") + word + " )");
            // A priority of 2 means no language restriction; any other value is compared with
            // ii_lang.
            if (extraFilter1.priority != 2) {
                wheres.add(" ii_lang = " + extraFilter1.priority + " ");
            }
        } else {
            // favorite filter
            if (extraFilter2 != null) {
                queryJoins.add(" LEFT JOIN favorite ON f_i_id = ii_i_id ");
                wheres.add(" ii_fav = 1 ");

                // When the favorites are listed, the stored sort of that list is followed
                if (sortType == 3) {
                    customOrderColumn = (String) AppPreferences.getPreferenceValue(context, "last_favorite_sort_column", "f_id");
                    customOrderType = (String) AppPreferences.getPreferenceValue(context, "last_favorite_sort_type", Queries.SORT_DESC);

                    // For TYPE_PREVIOUS both the comparison and the ORDER BY are flipped: in an
                    // ascending list "previous" means the largest value below the current one,
                    // e.g. ids 3,5,8 from 5 gives "<" and DESC, so 3.
                    String sortDir = generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ?
                            (customOrderType.equals(Queries.SORT_ASC) ? "<" : ">") : // reversed for TYPE_PREVIOUS
                            (customOrderType.equals(Queries.SORT_ASC) ? ">" : "<");

                    if (customOrderColumn.equals("f_id")) {
                        wheresJoined.add("( f_id" + sortDir + " (SELECT f_id FROM favorite WHERE f_i_id = " + word + ") )");
                    } else if (customOrderColumn.equals("ii_i_title")) {
                        // the order is based on the item title (alphabetical order)
                        wheresJoined.add("( ii_i_title" + sortDir + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + word + ") )");
                    }

                } else {
                    customOrderColumn = "ii_i_id";
                }
            } else {
                customOrderColumn = "ii_i_id";
            }

            // note filter
            if (noteFilter != null) {
                queryJoins.add(" LEFT JOIN note ON n_i_id = ii_i_id ");
                wheres.add(" ii_note = 1 ");

                if (sortType == 8) {
                    customOrderColumn = (String) AppPreferences.getPreferenceValue(context, "last_note_sort_column", "n_updated_date");
                    customOrderType = (String) AppPreferences.getPreferenceValue(context, "last_note_sort_type", Queries.SORT_DESC);

                    String sortDir = generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ?
                            (customOrderType.equals(Queries.SORT_ASC) ? "<" : ">") : // reversed for TYPE_PREVIOUS
                            (customOrderType.equals(Queries.SORT_ASC) ? ">" : "<");

                    if (customOrderColumn.equals("n_updated_date")) {
                        wheresJoined.add("( n_updated_date" + sortDir + " (SELECT n_updated_date FROM note WHERE n_i_id = " + word + ") )");
                    } else if (customOrderColumn.equals("ii_i_title")) {
                        // the order is based on the item title (alphabetical order)
                        wheresJoined.add("( ii_i_title" + sortDir + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + word + ") )");
                    }

                }
            }

            // bookmark filter
            if (bookmarkFilter != null) {
                queryJoins.add(" lEFT JOIN bookmark_items ON bi_i_id = ii_i_id ");

                // no bookmark ids, or -1 among them, means any bookmark
                if (bookmarkFilter.bookmarkIds != null && bookmarkFilter.bookmarkIds.size() > 0) {
                    if (bookmarkFilter.bookmarkIds.indexOf(-1) > -1) {
                        wheres.add(" bi_b_id IS NOT NULL ");
                    } else {
                        for (Object i : bookmarkFilter.bookmarkIds) {
                            wheres.add(" bi_b_id = " + ((int) i) + " ");
                        }
                    }
                } else {
                    wheres.add(" bi_b_id IS NOT NULL ");
                }

                // When the bookmarks are listed, the stored sort of that list is followed
                if (sortType == 5) {

                    customOrderColumn = (String) AppPreferences.getPreferenceValue(context, "last_bookmark_sort_column", "bi_created_date");
                    customOrderType = (String) AppPreferences.getPreferenceValue(context, "last_bookmark_sort_type", Queries.SORT_DESC);

                    String sortDir = generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? // reversed for TYPE_PREVIOUS
                            (customOrderType.equals(Queries.SORT_ASC) ? "<" : ">") :
                            (customOrderType.equals(Queries.SORT_ASC) ? ">" : "<");


                    // The position is looked up in the bookmark currently shown, because the same
                    // item can sit in several bookmarks with different bi_id values.
                    int bookmarkId = AppPreferences.getCurrentBookmarkId(context);
                    if (customOrderColumn.equals("bi_id")) {
                        wheresJoined.add("( bi_id" + sortDir + " (SELECT bi_id FROM bookmark_items WHERE bi_i_id = " + word + " AND bi_b_id = " + bookmarkId + ") )");
                    } else if (customOrderColumn.equals("ii_i_title")) {
                        // the order is based on the item title (alphabetical order)
                        wheresJoined.add("( ii_i_title" + sortDir + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + word + ") )");
                    }
                }
            }

            // history filter
            if (historyFilter != null) {
                String historyFilterConditionStr;
                if (historyFilter.period == HistoryPeriod.DAY) {
                    // Times are compared in seconds: now in ms minus 86400000 (one day) divided by
                    // 1000; the week and month cases use 7 and 30 days.
                    historyFilterConditionStr = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 86400000L) / 1000L) + " ";
                } else if (historyFilter.period == HistoryPeriod.WEEK) {
                    historyFilterConditionStr = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 604800000L) / 1000L) + " ";
                } else if (historyFilter.period == HistoryPeriod.MONTH) {
                    historyFilterConditionStr = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 2592000000L) / 1000L) + " ";
                } else {
                    // With no period any item that has a history row matches.
                    historyFilterConditionStr = " hi_id IS NOT NULL ";
                }

                if (sortType == 2) {
                    customOrderColumn = (String) AppPreferences.getPreferenceValue(this.context, "last_history_sort_column", "hi_created_date");
                    customOrderType = (String) AppPreferences.getPreferenceValue(this.context, "last_history_sort_type", Queries.SORT_DESC);

                    String sortDir = generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ?
                            (customOrderType.equals(Queries.SORT_ASC) ? "<" : ">") : (customOrderType.equals(Queries.SORT_ASC) ? ">" : "<");

                    if (customOrderColumn.equals("viewcount")) {
                        // items with the same view count are ordered by their last view
                        wheresJoined.add(" (viewcount" + sortDir + " (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + word + " ) OR" +
                                " ( viewcount = (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + word + " ) " +
                                " AND hi_created_date" + sortDir + " (SELECT hi_created_date FROM history hh where hh.hi_i_id = " + word + " ORDER BY hh.hi_created_date DESC LIMIT 1)) ) ");

                        // Tie-breaker on hi_created_date, flipped for TYPE_PREVIOUS like the main
                        // key so both keys move in the same direction.
                        orders.add(" hi_created_date " + (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? ( customOrderType.equals(Queries.SORT_ASC) ? Queries.SORT_DESC : Queries.SORT_ASC) : customOrderType) + " ");

                    } else if (customOrderColumn.equals("hi_created_date")) {
                        wheresJoined.add(" hi_created_date" + sortDir + " (SELECT hi_created_date FROM history hh WHERE hh.hi_i_id = " + word + " ORDER BY hh.hi_created_date DESC LIMIT 1 ) ");
                    }
                }

                wheres.add(historyFilterConditionStr);

                // one row per item, with its view count
                queryJoins.add(" LEFT JOIN (SELECT hi_id,hi_i_id, hi_created_date, count(*) viewcount FROM history WHERE hi_i_id != " + word + " GROUP BY hi_i_id ORDER BY hi_created_date) ON hi_i_id = ii_i_id ");
            }

            // category filter
            if (categoryFilter != null) {
                if (categoryFilter.bookmarkIds != null) {
                    for (Integer i : (List<Integer>) categoryFilter.bookmarkIds) {
                        // Negative category ids are skipped, so a list holding only -1 adds no
                        // category condition.
                        if (i > -1) {
                            wheres.add(" ii_col_int_2 = " + i + " ");
                        }
                    }
                }
                // In the category list the order is always ascending by id, whatever sort was
                // stored.
                if (sortType == 1) {
                    customOrderType = Queries.SORT_ASC;
                    wheresJoined.add("( ii_i_id" + (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? "<" : ">") + word + " )");
                    customOrderColumn = "ii_i_id";
                }
            }

        }

        // Without other criteria the item with the next or previous id is taken
        if (wheresJoined.size() == 0) {
            wheresJoined.add("( ii_i_id" + (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? "<" : ">") + word + " )");
        }


        // The primary sort key goes in front of any tie-breaker already queued (the history
        // view-count case), so position 0 must stay the main column.
        orders.add(0, " " + customOrderColumn + " " +
                (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? // reversed for TYPE_PREVIOUS
                        (customOrderType.equals(Queries.SORT_ASC) ? Queries.SORT_DESC : Queries.SORT_ASC) : customOrderType)
                 + " ");

        String selectQuery = "SELECT ii_i_id, ii_i_title" + (extraColumns.isEmpty() ? "" : ", " + TextUtils.join(",", extraColumns))
                + " FROM " + "items_info" + TextUtils.join(" ", queryJoins);

        String query;
        // Random pick: the filter conditions are ORed together and the current item is excluded,
        // so repeating a request never returns the same id; with no filters any other item can
        // come out.
        if (generatorType == WordGeneratorDialog.GeneratorType.TYPE_RANDOM) {
            query = selectQuery
                    + (!wheres.isEmpty() ? " WHERE (" + TextUtils.join(" OR ", wheres) + ") AND ii_i_id != " + word + " " : "")
                    + TextUtils.join(" ", extraClauses);
            query = query + " ORDER BY random() LIMIT 1";
        } else if (generatorType == WordGeneratorDialog.GeneratorType.TYPE_NEXT) {
            String condition;
            if (wheres.isEmpty()) {
                condition = "";
            } else {
                condition = "(" + TextUtils.join(" OR ", wheres) + ") AND ";
            }
            String adjacentQuery = selectQuery + " WHERE " + condition + "ii_i_id != " + word
                    + (!wheresJoined.isEmpty() ? " AND " + TextUtils.join(" AND ", wheresJoined) + " " : "")
                    + TextUtils.join(" ", extraClauses) + " ORDER BY " + TextUtils.join(", ", orders) + " LIMIT 1";
            // Same as the adjacent query but without the wheresJoined position conditions, so it
            // yields the first item of the list in the chosen order.
            String wrapAroundQuery = selectQuery + " WHERE " + condition + "ii_i_id != " + word + TextUtils.join(" ", extraClauses)
                    + " ORDER BY " + TextUtils.join(", ", orders) + " LIMIT 1";

            // When there is no item past the current one, the first one of the list is taken
            query = "SELECT * FROM (" + adjacentQuery + ") UNION ALL SELECT * FROM (" + wrapAroundQuery + ") LIMIT 1";
        } else {
            String condition;
            if (wheres.isEmpty()) {
                condition = "";
            } else {
                condition = "(" + TextUtils.join(" OR ", wheres) + ") AND ";
            }
            String adjacentQuery = selectQuery + " WHERE " + condition + "ii_i_id != " + word
                    + (wheresJoined.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", wheresJoined) + " ")
                    + TextUtils.join(" ", extraClauses) + " ORDER BY " + TextUtils.join(", ", orders) + " LIMIT 1";
            String wrapAroundQuery = selectQuery + " WHERE " + condition + "ii_i_id != " + word + TextUtils.join(" ", extraClauses)
                    + " ORDER BY " + TextUtils.join(", ", orders) + " LIMIT 1";

            // When there is no item past the current one, the first one of the list is taken
            query = "SELECT * FROM (" + adjacentQuery + ") UNION ALL SELECT * FROM (" + wrapAroundQuery + ") LIMIT 1";
        }

        SQLiteDatabase dbRead = getReadableDatabase();
        Log.v("varlo", "varlo: query: " + query);

        Cursor c;
        try {
            c = dbRead.rawQuery(query, null);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            c = null;
        }
        // Any query failure is recorded and reported as -1, the same as no item found.
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("ii_i_id")) : -1;
        } catch (Exception ex) {
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            instance.recordException(ex);
        } finally {
            if (!c.isClosed()) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Builds one source entry per title of the active language; ids are 0, -1, -2 ... so they are
     * the negated index into the title array and cannot clash with positive item ids.
     */
    public List getFilterSources() {

        getReadableDatabase();

        List filters = new ArrayList();

        boolean isMultiLanguage = AppPreferences.isMultiLanguage(this.context);
        int usePrimary = 0;
        int useSecondary = 0;
        int useAlternate = 0;

        // Language mode 0 uses the primary titles, 1 the secondary, any other value the alternate;
        // a single-language dictionary always uses the primary ones.
        if (isMultiLanguage) {
            int languageMode = AppPreferences.getLanguageMode(this.context);
            switch (languageMode) {
                case 0:
                    usePrimary = 1;
                    break;
                case 1:
                    useSecondary = 1;
                    break;
                default:
                    useAlternate = 1;
                    break;
            }
        } else {
            usePrimary = 1;
        }

        if (usePrimary != 0) {
            String[] titles = AppPreferences.getPrimarySourceTitles(this.context);
            for (int i = 0; i < titles.length; i++) {
                Word word = new Word();
                word.title = titles[i];
                word.id = -i;
                word.type = Word.TYPE_SOURCE;
                filters.add(word);
            }
        }
        if (useSecondary != 0) {
            String[] titles = AppPreferences.getSecondarySourceTitles(this.context);
            for (int i = 0; i < titles.length; i++) {
                Word word = new Word();
                word.title = titles[i];
                word.id = -i;
                word.type = Word.TYPE_SOURCE;
                filters.add(word);
            }
        }
        if (useAlternate != 0) {
            String[] titles = AppPreferences.getAlternateSourceTitles(this.context);
            for (int i = 0; i < titles.length; i++) {
                Word word = new Word();
                word.title = titles[i];
                word.id = -i;
                word.type = Word.TYPE_SOURCE;
                filters.add(word);
            }
        }
        return filters;
    }

    /**
     * Returns true when at least one item has the normalized title; a query failure counts as not
     * found.
     */
    public boolean hasItemWithTitle(String wordTitle, int wordLanguage) {
        boolean found = false;

        // The title is normalized with the locale of the language it belongs to: 1 means
        // secondary, every other value primary.
        String fixedWordTitle = wordLanguage == 1 ? AppPreferences.getSecondaryLanguageCode(this.context) : AppPreferences.getPrimaryLanguageCode(this.context);
        String dataLangWordTitle = Helper.normalizeTitle(wordTitle, this.context, new Locale(fixedWordTitle));

        String queryLanguageCheck = " ";
        if (AppPreferences.isMultiLanguage(this.context)) {
            queryLanguageCheck = " AND ii_lang = " + wordLanguage;
        }

        String patternFA = AppPreferences.getSearchTitlePrefix(this.context);
        String patternEN = AppPreferences.getSearchTitleSuffix(this.context);

        String titleInput;

        String selectQuery;
        if (AppPreferences.isSearchTableEnabled(this.context)) {
            // the search table holds titles with their characters spaced apart
            titleInput = patternFA;
            for (int i = 0; i < dataLangWordTitle.length(); i++) {
                titleInput += dataLangWordTitle.charAt(i) + " ";
            }
            titleInput += patternEN;

            selectQuery = "SELECT search_i_id FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id WHERE i_title=? " + queryLanguageCheck;

        }else{
            // Without the search table only the prefix is added and the match is against
            // ii_col_text_1.
            titleInput = patternFA + dataLangWordTitle;
            selectQuery = "SELECT ii_i_id FROM items_info WHERE ii_col_text_1=?" + queryLanguageCheck;
        }
        Log.v("varlo", "varlo: selectQuery: " + selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{titleInput});
            count = cursor.getCount();

        } catch (RuntimeException e) {
            count = 0;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (count > 0) {
            found = true;
        }

        return found;
    }

    /**
     * Returns the bookmark with the given id, or null when none exists or the query fails.
     */
    public ThreadItem getBookmark(int bookID) {

        SQLiteDatabase db = this.getReadableDatabase();

        ThreadItem bookmark = null;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Queries.QUERY_BOOKMARK_BY_ID,  new String[] {""+bookID});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                bookmark = new ThreadItem();
                bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                bookmark.createdDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
            }

        } catch (RuntimeException e) {
            // what was read so far is returned

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookmark;
    }

    /**
     * Lists the items of one category; on a failed query an empty list is returned after reporting
     * the failure.
     */
    public List getItemsByCategory(int categoryID) {
        List items = new ArrayList();

        String catJoin = " ";
        if(AppPreferences.isCategoryEnabled(context)){
            catJoin = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }

        String selectQuery = String.format(Queries.QUERY_ITEMS_BY_CATEGORY, catJoin, "" + categoryID);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Assumes the message has at least 14 characters; it tells a missing table apart from
            // other failures so the handler can react differently.
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                handleMissingTable(true);
            }
            else{
                handleMissingTable(false);
            }
            return items;
        }

        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Word item = new Word();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.type = Word.TYPE_ITEM;
                    // The ii_lang column is read only for multi-language data; otherwise every
                    // item is language 0.
                    if (AppPreferences.isMultiLanguage(context)) {
                        item.language = cursor.getInt(cursor.getColumnIndex("ii_lang"));
                    }
                    else{
                        item.language = 0;
                    }
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkCreatedDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    // A null flag column counts as false; only the value 1 sets the flag.
                    item.edited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.added = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    // Category details are filled only when the category join was added and the
                    // item has a category.
                    if (AppPreferences.isCategoryEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                        item.category = new CategoryInfo();
                        item.category.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.category.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.category.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }

                    items.add(item);
                } while (cursor.moveToNext());
            }

        } catch (RuntimeException e) {
            // the items read so far are returned

        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Looks up the id of the first item matching the title; -1 when there is none or the query
     * fails.
     */
    public int getItemIdByTitle(Word tempItem) {

        SQLiteDatabase db = getReadableDatabase();

        int itemID = -1;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(Queries.QUERY_ITEM_ID_BY_TITLE, new String[]{tempItem.title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                itemID = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        } catch (RuntimeException e) {
            // -1 is returned
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return itemID;
    }

    /**
     * Delegates with a fixed last argument of 2.
     */
    public List getSortedItems(List filters, int id, int sort) {

        return queryItemIdsByBookmarks(filters, id, sort, 2);


    }


}
