package app.dictionary;

/**
 * History entry. count starts at 1 and type is TYPE_THREE in both constructors.
 */
public class PageRef extends DictItem {

    public PageRef() {
        count = 1;
        type = TYPE_THREE;
    }

    public PageRef(int id) {
        super();
        this.id = id;
        count = 1;
        type = TYPE_THREE;
    }

    public int timestamp;

    public int historyId;


    public int count;


    public int sortOrder;



    /**
     * Copies the DictItem fields only. timestamp, count, sortOrder and type keep their current values.
     */
    public void copyFrom(DictItem entry) {
        this.id = entry.id;
        this.title = entry.title;
        this.hasNote = entry.hasNote;
        this.isEdited = entry.isEdited;
        this.isAdded = entry.isAdded;
        this.categoryItem = entry.categoryItem;
        this.lang = entry.lang;
    }


    /**
     * Equal when ids match, so the adapter's items.remove(item) removes the first entry with that
     * id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageRef that = (PageRef) o;
        return (this.id == that.id);
    }

    public int hashCode() {
        int result = 1;
        result = 31 * result + (id);
        return result;
    }
}
