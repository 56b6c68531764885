package database;

/**
 * Names in the shipped dictionary database (src/main/assets/database.sql).
 */
public abstract class DbContract {

    // Full-text (FTS4) table of the searchable titles; smartSearch passes it to Helper.buildWordQuery.
    public static final String SEARCH_TABLE = "search_items";

    // Item id column of SEARCH_TABLE (equal to the row's docid and to items_info.ii_i_id).
    public static final String SEARCH_ITEM_ID = "search_i_id";

    // Title column of SEARCH_TABLE: start marker, the normalized title's characters each followed
    // by a space, end marker; queried with MATCH.
    public static final String SEARCH_TITLE = "i_title";
}
