/*
 * Plain holder linking one bookmark to one dictionary item, with public fields and no logic. Two
 * pairs of fields name the same two things, so a reader must use the pair that its writer filled.
 */
package bookmark;

import app.dictionary.DictItem;

/**
 * The link between a bookmark and an item (table bookmark_items). AddBookmarkFragment fills
 * latest and details with ids only; AppDatabaseHelper.addBookmarkItem then sets id and reloads
 * both from the database.
 */
public class Folder {

    /** bi_id, the row id of the link; 0 until it is stored. */
    public int id;

    /** The bookmark. */
    public ThreadItem latest;

    /** The item. */
    public DictItem details;

    /**
     * The bookmark and the item as SearchFragment.onBookmarkItemAdded reads them. Nothing sets
     * them yet: they stay null unless a caller fills them (see latest and details).
     */
    public ThreadItem threadItem;
    public DictItem item;

    public Folder() {

    }
}
