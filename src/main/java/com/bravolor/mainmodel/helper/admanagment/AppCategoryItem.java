/*
 * Value object compared by category only; index is carried for ordering and plays no part in
 * equality or hashing.
 */
package com.bravolor.mainmodel.helper.admanagment;

import androidx.annotation.Keep;

import java.util.Objects;

/**
 * One category of an AppCategory, with its position in the list. Items are equal by category
 * alone, so AppCategory.contains can look one up with new AppCategoryItem(category).
 */
@Keep
public class AppCategoryItem {

    public int index;

    public String category;

    public AppCategoryItem(int index, String category) {
        this.index = index;
        this.category = category;
    }

    /**
     * Lookup constructor: index is left at 0, which does not matter because equals ignores it.
     */
    public AppCategoryItem(String category) {
        this.category = category;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain item;
        // a null category equals another null category.
        if (obj == null || getClass() != obj.getClass()) return false;
        return Objects.equals(category, ((AppCategoryItem) obj).category);
    }

    @Override
    public int hashCode() {
        return category != null ? category.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AppCategoryItem{index=" + index + ", category='" + category + "'}";
    }
}
