/*
 * Mutable value object for one bookmark row, with public fields that callers fill and read
 * directly. equals and hashCode use only id. Two instances with the same id but different titles
 * or counts are therefore equal and collide as keys in hash-based sets and maps.
 */
package bookmark;

/**
 * A bookmark (table bookmarks): a named, coloured list of items. Lists of bookmark choices (all
 * bookmarks, or categories shown as bookmarks) reuse it, with id 0 for the "all" entry. Equality
 * and hashing use only id, so new ThreadItem(id) finds a loaded bookmark in a list.
 */
public class ThreadItem {

    public int id;
    public String title;

    /** ARGB colour; -1 means no colour and hides the colour dot. */
    public int color = -1;

    /** Number of items in the bookmark. */
    public int count;

    /** b_created_date, in seconds. */
    public int createdAt;

    /** Date of the latest item added (bi_created_date), or b_updated_date when saved; seconds. */
    public int updatedAt;

    /** 0 for a bookmark; -1 marks a category shown as a bookmark. */
    public int type;

    /** Icon of the bookmark; copied along with title and colour when a bookmark is edited. */
    public int icon;

    public ThreadItem() {

    }

    public ThreadItem(int id) {
        this.id = id;
    }

    /**
     * Some callers hold the id as a float; it is truncated to int.
     */
    public ThreadItem(float id) {
        // The cast truncates toward zero: 3.9f gives 3, and -0.5f gives 0.
        this.id = (int) id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses, and a null argument fails here and returns false.
        if (!(o instanceof ThreadItem)) return false;
        return id == ((ThreadItem) o).id;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals, which compares only id.
        return id;
    }

    @Override
    public String toString() {
        return "ThreadItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", color=" + color +
                ", count=" + count +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", type=" + type +
                ", icon=" + icon +
                '}';
    }
}
