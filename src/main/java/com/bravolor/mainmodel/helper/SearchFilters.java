/*
 * Two independent filter lists live in static fields: the MANUAL list that WordGeneratorDialog
 * fills through addFilter and setMode, and the search page list in FilterRegistry. search is the
 * single entry point that turns the current mode into a filter list. It hands that list, the
 * current item id and the generator type to AppDatabaseHelper.findAdjacentItemId. Neither list is
 * synchronized; reset swaps in fresh lists rather than clearing them, which lets a worker keep
 * iterating its own reference.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.donate.WordGeneratorDialog;

/**
 * Global (static) state of the filters that decide which item the description page opens next,
 * before or at random, plus the registry of the search page filters (FilterRegistry).
 *
 * In AUTO mode the filters follow the list the description was opened from (the last description
 * source in preferences). In MANUAL mode the filters chosen in WordGeneratorDialog are used. The
 * static state lives only as long as the process; nothing here is written to preferences except
 * the keyboard filter (KeyboardFilter.save).
 */
public class SearchFilters {

    public enum SearchMode {
        AUTO, MANUAL
    }

    /**
     * Filters are looked up by type (see SearchFilter.equals), so a list holds at most one filter
     * per type. FILTER is the search page word filter, KEYBOARD its keyboard filter.
     */
    public enum FilterType {
        ALL, FAVORITE, BOOKMARK, HISTORY, NOTE, CATEGORY, FILTER, KEYBOARD
    }

    /**
     * How far back the history filter reaches. The menus offer DAY, WEEK, MONTH and ALL; HOUR has
     * a label but is not used by findAdjacentItemId, which treats it like ALL.
     */
    public enum HistoryPeriod {
        HOUR, DAY, WEEK, MONTH, ALL
    }

    /**
     * The filters applied in MANUAL mode; read by WordGeneratorDialog to restore its check boxes.
     */
    public static List filters = new ArrayList();

    /**
     * Read only by search; MANUAL takes effect only while filters is non-empty.
     */
    public static SearchMode mode = SearchMode.AUTO;

    /**
     * Drops every filter and goes back to AUTO mode. A new list is made, so a search already
     * running on another thread keeps the list it started with.
     */
    public static void reset() {
        filters = new ArrayList();
        mode = SearchMode.AUTO;
    }

    public static void setMode(SearchMode searchMode) {
        mode = searchMode;
    }

    /**
     * A filter of the same type already present is replaced, so lookups by type find this one.
     */
    public static void addFilter(SearchFilter filter) {
        if (filter == null) return;
        // remove relies on SearchFilter.equals, so it drops the first filter of the same type
        // whatever its fields. With a HistoryFilter already present, adding a new HistoryFilter
        // with period WEEK leaves exactly one history filter, the new one, at the end of the list.
        filters.remove(filter);
        filters.add(filter);
    }

    /**
     * Returns the id of the item to open after, before or at random from wordId, or a value below
     * 1 when there is none (findAdjacentItemId returns -1). Runs a database query, so it is meant
     * for a worker thread.
     */
    public static int search(Context context, int wordId, WordGeneratorDialog.GeneratorType type) {
        if (context == null) return -1;
        List activeFilters;
        // MANUAL mode with an empty list falls through to the AUTO filters, so switching to MANUAL
        // before any filter is added still gives a usable search.
        if (mode == SearchMode.MANUAL && filters != null && !filters.isEmpty()) {
            // A copy, so a reset on the UI thread cannot change the list during the query.
            activeFilters = new ArrayList(filters);
        } else {
            activeFilters = buildAutoFilters(context);
        }
        return AppDatabaseHelper.getInstance(context, null).findAdjacentItemId(activeFilters, type, wordId);
    }

    /**
     * The AUTO filters, read the same way WordGeneratorDialog.restoreSelection reads them: page 3
     * favorites, 2 history, 5 bookmarks (the last bookmark shown, or all), 8 notes, 1 the search
     * page (the last category in category mode, otherwise all items); any other value, e.g. -1
     * after a reminder, means all items.
     */
    private static List buildAutoFilters(Context context) {
        List list = new ArrayList();
        // Page codes are compared as plain ints. A source not listed below, including 1 with
        // category mode off, yields the ALL filter with its default language 2, so both languages
        // are searched.
        int lastSource = AppUtils.getLastDescriptionSource(context);
        if (lastSource == 3) {
            list.add(new SearchFilter(FilterType.FAVORITE));
        } else if (lastSource == 2) {
            list.add(new HistoryFilter());
        } else if (lastSource == 5) {
            BookmarkFilter bookmarkFilter = new BookmarkFilter(FilterType.BOOKMARK);
            int bookmarkId = AppUtils.getLastBookmarkSource(context);
            // Any stored id below 0 becomes -1, the marker for all bookmarks: a stored -1 stays
            // -1, a stored -7 becomes -1 and a stored 12 stays 12.
            bookmarkFilter.bookmarkIds.add(bookmarkId > -1 ? bookmarkId : -1);
            list.add(bookmarkFilter);
        } else if (lastSource == 8) {
            list.add(new SearchFilter(FilterType.NOTE));
        } else if (lastSource == 1 && AppUtils.isCategoryModeEnabled(context)) {
            BookmarkFilter categoryFilter = new BookmarkFilter(FilterType.CATEGORY);
            int categoryId = AppUtils.getLastCategorySource(context);
            // Same clamp as for bookmarks, applied to category ids, so the category filter always
            // holds exactly one id.
            categoryFilter.bookmarkIds.add(categoryId > -1 ? categoryId : -1);
            list.add(categoryFilter);
        } else {
            list.add(new SearchFilter(FilterType.ALL));
        }
        return list;
    }

    /**
     * One filter, equal to any other filter of the same type whatever its fields, so
     * list.indexOf(new SearchFilter(type)) finds the filter of that type.
     */
    public static class SearchFilter {

        /**
         * Public and mutable. Because equality and hash go by type, changing the type of a filter
         * already in a list changes which lookups find it.
         */
        public FilterType type;

        /**
         * Used by the ALL filter as a language: 2 means both languages, any other value is
         * compared with ii_lang.
         */
        public int language = 2;

        public SearchFilter(FilterType type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SearchFilter)) return false;
            // Fields beyond type are ignored, so a BookmarkFilter of type CATEGORY equals new
            // SearchFilter(FilterType.CATEGORY), and a type check alone decides list membership.
            return type == ((SearchFilter) o).type;
        }

        @Override
        public int hashCode() {
            // Hashes by type only, matching equals; a null type hashes to 0 and equals only
            // another filter with a null type.
            return type == null ? 0 : type.hashCode();
        }

        @Override
        public String toString() {
            return "SearchFilter{" +
                    "type=" + type +
                    ", language=" + language +
                    '}';
        }
    }

    /**
     * Bookmark filter (type BOOKMARK) or category filter (type CATEGORY). bookmarkIds holds the
     * bookmark or category ids; an empty list or one containing -1 means all of them.
     */
    public static class BookmarkFilter extends SearchFilter {

        /**
         * Raw list of ids; buildAutoFilters always puts exactly one entry in it, either a real id
         * or -1.
         */
        public List bookmarkIds = new ArrayList();

        public BookmarkFilter(FilterType type) {
            super(type);
        }
    }

    public static class HistoryFilter extends SearchFilter {

        /**
         * Starts at ALL, which buildAutoFilters relies on for the AUTO history filter.
         */
        public HistoryPeriod period = HistoryPeriod.ALL;

        public HistoryFilter() {
            super(FilterType.HISTORY);
        }
    }

    /**
     * Search page filter: whether words are matched by their start or their end. Kept in memory
     * only.
     */
    public static class WordFilter extends SearchFilter {

        public FilterRegistry.MatchMode matchMode;

        /**
         * The match mode used when no filter is set; the search page shows its "remove filter"
         * action only when matchMode differs from it.
         */
        public FilterRegistry.MatchMode defaultMatch = FilterRegistry.MatchMode.START_WITH;

        public WordFilter() {
            super(FilterType.FILTER);
            // Field initializers run before this body, so defaultMatch is already START_WITH here,
            // and the new filter starts with no visible remove-filter action.
            matchMode = defaultMatch;
        }

        public WordFilter(FilterRegistry.MatchMode matchMode) {
            super(FilterType.FILTER);
            this.matchMode = matchMode;
        }
    }

    /**
     * Search page filter: whether the row of extra keyboard characters is shown.
     */
    public static class KeyboardFilter extends SearchFilter {

        public boolean enabled;

        public KeyboardFilter() {
            super(FilterType.KEYBOARD);
        }

        public KeyboardFilter(boolean enabled) {
            super(FilterType.KEYBOARD);
            this.enabled = enabled;
        }

        /**
         * Stores the state as "keyboard_status" in "filter_mode_preferences"; FilterRegistry reads
         * it back when the process starts again.
         */
        public void save(Context context) {
            // Only enabled is handed to AppUtils; nothing else about the filter is saved.
            AppUtils.saveKeyboardStatus(context, enabled);
        }
    }

    /**
     * The filters of the search page (WordFilter and KeyboardFilter).
     */
    public static class FilterRegistry {

        public enum MatchMode {
            START_WITH, END_WITH
        }

        /**
         * null until the first getFilters with a context; then the live list.
         */
        public static List cachedFilters;

        /**
         * Never null. On first use the keyboard filter saved by KeyboardFilter.save is loaded when
         * the app supports the search keyboard; the word filter is not stored, so it starts absent.
         */
        public static List getFilters(Context context) {
            // Loading happens once per process. After the first load, even a list emptied by reset
            // is returned as is, and the saved keyboard state is not read again.
            if (cachedFilters == null) {
                // Without a context nothing can be loaded, so a fresh empty list is returned and
                // not cached. Filters added to that list are lost, and the next call with a
                // context still loads.
                if (context == null) return new ArrayList();
                List list = new ArrayList();
                if (AppUtils.isSearchKeyboardSupported(context)) {
                    list.add(new KeyboardFilter(AppUtils.isKeyboardStatusOn(context)));
                }
                cachedFilters = list;
            }
            return cachedFilters;
        }

        /**
         * Empties the registry for this process; the stored keyboard state is left as is.
         */
        public static void reset() {
            // An empty list rather than null, so getFilters does not reload the saved keyboard
            // filter afterwards.
            cachedFilters = new ArrayList();
        }

        /**
         * A filter of the same type already present is replaced.
         */
        public static void addFilter(SearchFilter filter) {
            if (filter == null) return;
            // Creating the list here means a later getFilters returns it as is and never loads the
            // saved keyboard filter.
            if (cachedFilters == null) cachedFilters = new ArrayList();
            cachedFilters.remove(filter);
            cachedFilters.add(filter);
        }
    }
}
