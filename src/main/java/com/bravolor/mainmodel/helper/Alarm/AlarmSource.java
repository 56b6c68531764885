package com.bravolor.mainmodel.helper.Alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a reminder takes its word from. An AlarmItem.SourceSet holds one of these; the item is
 * stored as JSON, so the sources keep plain public fields.
 */
public class AlarmSource {

    public enum SourceType {
        Random, Favorite, History, Bookmark
    }

    /**
     * A random word. language is 0 (first), 1 (second) or 2 (both), as AlarmEditDialog stores it
     * and AlarmReceiver passes it on as the filter's priority; categories are the chosen category
     * ids, where null or empty means all categories.
     */
    public static class AlarmRandomSource {
        public int language;
        public List<Integer> categories;

        public AlarmRandomSource(int language) {
            this.language = language;
        }

        public AlarmRandomSource(int language, List<Integer> categories) {
            this.language = language;
            this.categories = categories;
        }
    }

    /** A word from the favourites. */
    public static class AlarmFavoriteSet {
    }

    /** A word from the history. */
    public static class AlarmHistorySet {
    }

    /** A word from the chosen bookmark lists; an empty list means all bookmarks. */
    public static class AlarmBookmarkSource {
        public List<Integer> bookmarks = new ArrayList<>();

        public AlarmBookmarkSource(List<Integer> bookmarks) {
            this.bookmarks = bookmarks;
        }
    }
}
