package sql;

/**
 * SQL templates for AppDatabaseHelper. Templates with %s slots are filled with String.format by
 * their callers, in the order the slots appear here; templates with ? are bound by rawQuery. A
 * literal percent sign inside a String.format template is written %%.
 *
 * Fragments passed by the callers (language and date conditions, bookmark id lists) start with
 * " AND ", so templates that take them carry a base condition for the fragments to extend.
 * Item ids in search_items are kept equal to its docid (see src/main/assets/database.sql), so the
 * full-text join goes through the docid.
 */
public abstract class Queries {

    // Sort directions. Saved sort types are compared with SORT_ASC and spliced into ORDER BY
    // clauses, so ASC/SORT_ASC and DESC/SORT_DESC must hold the same text.

    // getFavorites and getHistoryPage: ORDER BY direction.
    public static final String ASC = " ASC ";
    // getFavorites and getHistoryPage: ORDER BY direction.
    public static final String DESC = " DESC ";
    // findAdjacentItemId and loadNotes: ORDER BY direction, compared with the saved sort type.
    public static final String SORT_ASC = ASC;
    // findAdjacentItemId and loadNotes: ORDER BY direction and default saved sort type.
    public static final String SORT_DESC = DESC;

    // Items

    // nextItemId (insertUserItem): the largest item id in use, shipped or added by the user.
    public static final String MAX_ITEM_ID =
            "SELECT MAX(id) FROM ("
                    + " SELECT MAX(ii_i_id) AS id FROM items_info"
                    + " UNION ALL SELECT MAX(iu_i_id) FROM items_from_user)";

    // countItems(): number of items.
    public static final String COUNT_ITEMS_QUERY = "SELECT COUNT(*) FROM items_info";

    // countItemsByLanguage(lang): (" WHERE ii_lang=N" or " ").
    public static final String ITEM_COUNT = "SELECT COUNT(*) FROM items_info %s";

    // getFirstItemId: the smallest item id; no row when the table is empty.
    public static final String FIRST_ID = "SELECT ii_i_id FROM items_info ORDER BY ii_i_id LIMIT 1";

    // getItemIdByTitle (importBackup, ItemEditDialog): ? = title.
    public static final String QUERY_ITEM_ID_BY_TITLE =
            "SELECT ii_i_id FROM items_info WHERE ii_i_title = ? LIMIT 1";

    // findItemIdByTitle(title, categoryId) from ItemEditDialog: ? = title, ? = category id.
    // (The helper names the second argument languageId; its only caller passes a category id.)
    public static final String SELECT_ITEM_ID_BY_TITLE =
            "SELECT ii_i_id FROM items_info WHERE ii_i_title = ? AND ii_col_int_2 = ? LIMIT 1";

    // getItemById: ? = item id; reads i_id, ii_i_title, i_body, ii_fav.
    public static final String ITEM_BY_ID_QUERY =
            "SELECT * FROM items_info JOIN items ON i_id = ii_i_id WHERE ii_i_id = ?";

    // getItemIds(limit, lang, categoryIds) and getSimpleItemIds: (WHERE clause or "", "LIMIT n" or "");
    // random order for quiz, listening and reminder picks.
    public static final String ITEM_IDS =
            "SELECT ii_i_id FROM items_info %s ORDER BY RANDOM() %s";

    // getItemList (quiz distractors): (WHERE clause or "", "LIMIT n" or ""); random order.
    public static final String ITEM_TITLES =
            "SELECT ii_i_id, ii_i_title FROM items_info %s ORDER BY RANDOM() %s";

    // getItemsByIds: (note columns "n_i_id,n_note," or "", category columns "c_id, c_title," or "",
    // category join, note join, comma-separated item ids).
    public static final String ITEMS_BY_IDS =
            "SELECT %s %s ii_i_id, ii_i_title, ii_lang, ii_edited, ii_added, ii_note, i_body, e_desc"
                    + " FROM items_info"
                    + " LEFT JOIN items ON i_id = ii_i_id"
                    + " LEFT JOIN edit ON e_i_id = ii_i_id"
                    + " %s %s"
                    + " WHERE ii_i_id IN (%s)";

    // Widget items: loadDailyItem, loadRandomItem, loadSpecialItem; each takes (category join).

    // loadDailyItem: one item per local day, walking through the items in id order.
    public static final String DAILY_ITEM_QUERY =
            "SELECT * FROM items_info"
                    + " JOIN items ON i_id = ii_i_id"
                    + " LEFT JOIN edit ON e_i_id = ii_i_id"
                    + " %s"
                    + " ORDER BY ii_i_id"
                    + " LIMIT 1 OFFSET CAST(julianday('now', 'localtime') AS INTEGER) %% (SELECT COUNT(*) FROM items_info)";

    // loadRandomItem: any item.
    public static final String RANDOM_ITEM_QUERY =
            "SELECT * FROM items_info"
                    + " JOIN items ON i_id = ii_i_id"
                    + " LEFT JOIN edit ON e_i_id = ii_i_id"
                    + " %s"
                    + " ORDER BY RANDOM() LIMIT 1";

    // loadSpecialItem: a random favorite, or any item when there is no favorite.
    public static final String SPECIAL_ITEM_QUERY =
            "SELECT * FROM items_info"
                    + " JOIN items ON i_id = ii_i_id"
                    + " LEFT JOIN edit ON e_i_id = ii_i_id"
                    + " %s"
                    + " ORDER BY ii_fav DESC, RANDOM() LIMIT 1";

    // Search (searchItems): SELECT_COLUMNS + (FULLTEXT_FILTER or LIKE_FILTER) + category join + WHERE.

    // searchItems: (" c_id, c_title,c_icon,c_index_1, " or " 9, 10, 11, 12, ").
    // Columns: 0 id, 1 title, 2 favorite, 3 bookmark count, 4 color of the latest bookmark, 5 note,
    // 6 edited, 7 added, 8 language, 9-12 category id, title, icon, index, 13 = 0 (not a category).
    public static final String SELECT_COLUMNS =
            "SELECT ii_i_id, ii_i_title, ii_fav,"
                    + " (SELECT COUNT(*) FROM bookmark_items WHERE bi_i_id = ii_i_id) AS bookmark_count,"
                    + " (SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id"
                    + "  WHERE bi_i_id = ii_i_id ORDER BY bi_id DESC LIMIT 1) AS bookmark_color,"
                    + " ii_note, ii_edited, ii_added, ii_lang, %s 0 AS is_category"
                    + " FROM items_info";

    // searchItems with full-text search: adds search_items for "i_title MATCH ...".
    public static final String FULLTEXT_FILTER = " JOIN search_items ON search_items.docid = ii_i_id ";

    // searchItems with LIKE search: "ii_col_text_1 LIKE ..." needs no other table.
    public static final String LIKE_FILTER = " ";

    // searchItems in category mode: (phrase, phrase, item query); the phrase has its quotes doubled.
    // Category rows come first and have the same 14 columns as SELECT_COLUMNS: 0 id, 1 index,
    // 2 title, 3 parent id, 4 icon, 5 item count, 6 mode (number of subcategories), 7-8 c_index_1
    // and c_index_2 (the index range of the subcategories), 9 new, 10 updated, 11 made by the user,
    // 12 favorite count, 13 = 1. Without a phrase only top-level categories are listed; with one,
    // every category whose c_s_title contains it. The columns are named after the item columns
    // because a union takes its names from its first SELECT and searchItems finds c_id by name.
    public static final String SEARCH_UNION_QUERY =
            "SELECT * FROM ("
                    + " SELECT c.c_id AS ii_i_id, c.c_index_1 AS ii_i_title, c.c_title AS ii_fav,"
                    + " c.c_p_id AS bookmark_count, c.c_icon AS bookmark_color, c.c_i_count AS ii_note,"
                    + " (SELECT COUNT(*) FROM category AS sub WHERE sub.c_p_id = c.c_id) AS ii_edited,"
                    + " c.c_index_1 AS ii_added, c.c_index_2 AS ii_lang, c.c_is_new AS c_id,"
                    + " c.c_is_updated AS c_title, c.c_col_3 AS c_icon, c.c_f_count AS c_index_1,"
                    + " 1 AS is_category"
                    + " FROM category AS c"
                    + " WHERE (c.c_p_id = 0 OR '%s' <> '') AND c.c_s_title LIKE '%%%s%%'"
                    + " ORDER BY c.c_index_1)"
                    + " UNION ALL SELECT * FROM (%s)";

    // Categories

    // getCategoriesByIds: (comma-separated category ids).
    public static final String CATEGORIES_BY_IDS =
            "SELECT * FROM category WHERE c_id IN (%s) ORDER BY c_index_1";

    // getSubCategories: (parent category id, an int); the root category has id 0.
    public static final String SUB_CATEGORIES =
            "SELECT * FROM category WHERE c_p_id = %s ORDER BY c_index_1";

    // Favorites

    // toggleFavorite: ? = item id.
    public static final String FAVORITE_BY_ITEM = "SELECT f_id FROM favorite WHERE f_i_id = ?";

    // queryFavoriteItemIds: (" AND ii_lang = N " or " ", ORDER BY clause, " LIMIT n" or "").
    public static final String FAVORITE_ITEMS =
            "SELECT ii_i_id FROM favorite JOIN items_info ON ii_i_id = f_i_id"
                    + " WHERE 1 = 1 %s %s %s";

    // getFavorites: (category join, sort column, direction, offset, limit as an int).
    public static final String SELECT_FAVORITES =
            "SELECT * FROM favorite JOIN items_info ON ii_i_id = f_i_id %s"
                    + " ORDER BY %s %s LIMIT %s, %s";

    // History: one row per item with its latest view (hi_id, hi_created_date) and view count.

    // getHistoryPage: (category join, sort column, direction, direction again for the hi_id
    // tie-break, offset, limit).
    public static final String SELECT_HISTORY =
            "SELECT * FROM items_info"
                    + " JOIN (SELECT hi_i_id, MAX(hi_id) AS hi_id, MAX(hi_created_date) AS hi_created_date,"
                    + " COUNT(*) AS viewcount FROM history GROUP BY hi_i_id) ON hi_i_id = ii_i_id"
                    + " %s"
                    + " ORDER BY %s %s, hi_id %s LIMIT %s, %s";

    // countItems(date, lang) (countNewItems): (" AND ii_lang = N" or " ", " AND hi_created_date > D"
    // or ""); the caller counts the rows, one per item seen.
    public static final String SELECT_HISTORY_FILTERED =
            "SELECT ii_i_id FROM items_info"
                    + " JOIN (SELECT hi_i_id, MAX(hi_id) AS hi_id, MAX(hi_created_date) AS hi_created_date"
                    + " FROM history GROUP BY hi_i_id) ON hi_i_id = ii_i_id"
                    + " WHERE 1 = 1 %s %s";

    // getItemIds(number, afterDate, sort, lang) (getHistoryItemIds): (language and date conditions,
    // ORDER BY clause, " LIMIT n" or "").
    public static final String SELECT_HISTORY_ITEM_IDS =
            "SELECT ii_i_id FROM items_info"
                    + " JOIN (SELECT hi_i_id, MAX(hi_id) AS hi_id, MAX(hi_created_date) AS hi_created_date"
                    + " FROM history GROUP BY hi_i_id) ON hi_i_id = ii_i_id"
                    + " WHERE 1 = 1 %s %s %s";

    // getHistoryList(itemId) (HistoryDialog): ? = item id; every view of the item, newest first.
    public static final String HISTORY_BY_ITEM =
            "SELECT hi_id, hi_created_date FROM history WHERE hi_i_id = ? ORDER BY hi_created_date DESC, hi_id DESC";

    // Notes

    // getNote: ? = item id; the latest note of the item.
    public static final String NOTE_BY_ITEM =
            "SELECT * FROM note WHERE n_i_id = ? ORDER BY n_updated_date DESC, n_id DESC LIMIT 1";

    // Bookmarks

    // hasBookmarkItem (addBookmarkItem(Folder)): ? = bookmark id, ? = item id.
    public static final String BOOKMARK_ITEM_EXISTS =
            "SELECT bi_id FROM bookmark_items WHERE bi_b_id = ? AND bi_i_id = ?";

    // getBookmark: ? = bookmark id.
    public static final String QUERY_BOOKMARK_BY_ID =
            "SELECT b_id, b_title, b_color, b_created_date, b_updated_date FROM bookmarks WHERE b_id = ?";

    // getAllBookmarks: every bookmark with its item count (itemsCount) and the date of its latest
    // item (bi_created_date, the creation date when it is empty).
    public static final String ALL_BOOKMARKS =
            "SELECT b_id, b_title, b_color, b_created_date, b_updated_date,"
                    + " COUNT(bi_id) AS itemsCount,"
                    + " COALESCE(MAX(bi_created_date), b_created_date) AS bi_created_date"
                    + " FROM bookmarks LEFT JOIN bookmark_items ON bi_b_id = b_id"
                    + " GROUP BY b_id ORDER BY b_id";

    // getBookmarksForItem: (item id).
    public static final String BOOKMARKS_FOR_ITEM =
            "SELECT b_id, b_title, b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id"
                    + " WHERE bi_i_id = %s ORDER BY bi_id";

    // getBookmarksByIds: (comma-separated bookmark ids).
    public static final String BOOKMARKS_BY_IDS =
            "SELECT b_id, b_title, b_color FROM bookmarks WHERE b_id IN (%s) ORDER BY b_id";

    // getBookmarks(itemId) (getItemDetails): ? = item id; the bookmarks holding the item.
    public static final String SELECT_ITEM_BOOKMARKS =
            "SELECT b_id, b_title, b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id"
                    + " WHERE bi_i_id = ? ORDER BY bi_id";

    // getBookmarkItemIds (queryItemIdsByBookmarks): (" AND ii_lang = N" or " ",
    // " AND bi_b_id IN (...)" or "", ORDER BY clause, " LIMIT n" or ""); one row per item.
    public static final String BOOKMARK_ITEM_IDS =
            "SELECT ii_i_id FROM bookmark_items JOIN items_info ON ii_i_id = bi_i_id"
                    + " WHERE 1 = 1 %s %s GROUP BY ii_i_id %s %s";

    // getItemsByBookmark(bookmarkId) (ExportDialog): (category join, bookmark id); the items of
    // one bookmark with bi_id and bi_created_date, newest first.
    public static final String QUERY_ITEMS_BY_BOOKMARK =
            "SELECT * FROM bookmark_items JOIN items_info ON ii_i_id = bi_i_id %s"
                    + " WHERE bi_b_id = %s ORDER BY bi_id DESC";
}
