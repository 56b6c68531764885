/*
 * Holds one category, either as its own list row or attached to an entry, with fields filled from
 * category rows or from the search union. A single lazily created instance with id 0 stands for
 * the tree root, which callers recognize by reference. Equality and hashing use only the id and
 * the exact class, so a category reached through two different queries counts once in sets and
 * maps.
 */
package app.dictionary;

import android.content.Context;
import android.os.Bundle;

import app.resources.ColorRes;

/**
 * A category of the dictionary (table category), as a list row (type TYPE_TWO) or attached to an
 * item as DictItem.categoryItem. The fields are filled by AppDatabaseHelper from two kinds of rows:
 * category rows (getCategoriesByIds, getSubCategories) and the category part of the search union
 * (searchItems, Queries.SEARCH_UNION_QUERY), which carries the same data under other names; the
 * column each field comes from is noted below.
 */
public class CategoryInfo extends DictItem {

    /** Saved list state while the category is open in the search page (positionIndex, topView, searchText). */
    public Bundle extras;

    /** c_p_id; 0 for a top-level category. */
    public int parentId;

    /** c_index_1, the display order and the start of the subcategory range. */
    public int index1;

    /** c_index_2, the end of the subcategory range. */
    public int index2;

    /** c_i_count, the number of items. */
    public int itemCount;

    /** c_f_count. */
    public int favoriteCount;

    /** c_icon = 1: the category has its own icon. */
    public boolean hasIcon;

    /** c_is_new = 1. */
    public boolean isNew;

    /** c_is_updated = 1. */
    public boolean isUpdated;

    /** c_col_3 = 1: made by the user. */
    public boolean col3Flag;

    // Search union columns (searchItems).

    /** Column 1, c_index_1. */
    public int index;

    /** Column 4, c_icon = 1 (the note list also stores c_icon here); the row shows the category's own icon. */
    public boolean expanded;

    /** Column 5, c_i_count; shown as the count next to the title. */
    public int selectedCount;

    /** Column 6, the number of subcategories; above 0 the category lists its subcategories. */
    public int mode;

    /** Column 7, c_index_1: lower bound (excluded) of the subcategory range. */
    public int total;

    /** Column 8, c_index_2: upper bound (excluded) of the subcategory range. */
    public int enabledCount;

    /** Column 9, c_is_new = 1; shows the NEW badge. */
    public boolean visible;

    /** Column 10, c_is_updated = 1; shows the UPDATED badge. */
    public boolean loading;

    /** Column 11, c_col_3 = 1 (made by the user); shows ColorRes.dirtyIcon. */
    public boolean dirty;

    /**
     * Created on the first getInstance call and kept for the life of the process; anything set on
     * it, such as extras, is seen by every caller.
     */
    private static CategoryInfo root;

    public CategoryInfo() {
        type = TYPE_TWO;
    }

    /**
     * The root of the category tree, id 0 (the parent id of the top-level categories). Always the
     * same instance: callers compare with == to tell the root from a real category.
     */
    public static synchronized CategoryInfo getInstance() {
        // synchronized makes two threads asking at once receive the same instance, which the ==
        // comparisons depend on.
        if (root == null) {
            root = new CategoryInfo();
            root.id = 0;
        }
        return root;
    }

    /**
     * Same as getInstance().
     */
    public static CategoryInfo getRoot() {
        return getInstance();
    }

    /**
     * Returns the drawable of a category: the drawable named "category_icon_&lt;id&gt;" when
     * hasIcon is true and the app has it, otherwise ColorRes.defaultIcon.
     */
    public static int getCategoryIcon(int id, boolean hasIcon, Context context) {
        // With a null context no lookup is possible, so the default icon is returned even when
        // hasIcon is true.
        if (hasIcon && context != null) {
            // getIdentifier returns 0 when no drawable has that name: for id 42 it looks up
            // category_icon_42, and without one the default icon is returned.
            int resId = context.getResources().getIdentifier("category_icon_" + id, "drawable", context.getPackageName());
            if (resId != 0) return resId;
        }
        return ColorRes.defaultIcon;
    }

    /**
     * Equal to another CategoryInfo with the same id; a plain DictItem with that id is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance with the same id is not equal
        // either.
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((CategoryInfo) o).id;
    }

    @Override
    public int hashCode() {
        // Same rule as DictItem.hashCode, so the hash stays consistent with equals on id.
        return id;
    }

    @Override
    public String toString() {
        // Prints only the identifying fields and counts; the search union fields are left out.
        return "CategoryInfo{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", parentId=" + parentId +
                ", itemCount=" + itemCount +
                ", mode=" + mode +
                '}';
    }
}
