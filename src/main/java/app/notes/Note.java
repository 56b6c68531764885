/*
 * Holds one note's data: ids, text, a type number, an optional tag and created and updated times.
 * Both times start at -1 until set, and NoteEditDialog stores updated times as whole seconds since
 * the epoch. Equality and hash code use only the id, so two Note objects with the same id match in
 * lists and sets even when their text differs.
 */
package app.notes;

import app.dictionary.DictItem;

/*
This class represents a Note details
 */
public class Note {
    public DictItem tag;
    private int id;
    private int bookId;
    private String text;
    private int type;
    private int updatedAt = -1;
    private int createdAt = -1;

    public int getCreatedAt() {
        return this.createdAt;
    }

    public int getId() {
        return this.id;
    }

    public int getBookId() {
        return this.bookId;
    }

    /**
     * Returns the tag's lang value, or 0 when no tag is set; NotesAdapter loads the first-language
     * flag for 0 and the second for any other value.
     */
    public int getTagColor() {
        return this.tag != null ? this.tag.lang : 0;
    }

    public String getText() {
        return this.text;
    }

    public void setCreatedAt(final int date) {
        this.createdAt = date;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setBookId(final int terminologyId) {
        this.bookId = terminologyId;
    }

    public void setText(final String note) {
        this.text = note;
    }

    public int getType() {
        return this.type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public int getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(final int updatedDate) {
        this.updatedAt = updatedDate;
    }

    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        final Note that = (Note) o;

        return this.id == that.id;
    }

    public int hashCode() {
        return this.id;
    }

    public String toString() {
        String note = "";
        note += ("; id: " + this.id);
        note += ("; i_id: " + this.bookId);
        note += ("; note: " + this.text);
        note += ("; c_date: " + this.createdAt);
        note += ("; u_date: " + this.updatedAt);
        return note;
    }
}
