/*
 * Builds the full toolbar item set with its stored configuration, orders it, and keeps the shown
 * subset in a static cache shared by all activities. getItems fills the cache on first use and
 * hands out copies; reload empties it so the next getItems rebuilds from preferences. Both are
 * synchronized on the class, so a reload cannot interleave with a build.
 */
package app.dictionary;

import android.app.Activity;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.DialogChoicePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.resources.DrawableRes;
import app.resources.StringIds;

/**
 * The entry page's toolbar items with their stored order and state (AppUtils toolbar keys).
 * getItems keeps the toolbar list until reload() after the toolbar manager changed it.
 */
public final class SettingItemRegistry {

    /**
     * The shown, sorted items; null means not yet built or discarded by reload.
     */
    private static List<SettingItem> cached;

    private SettingItemRegistry() {
    }

    /** Every item with its current configuration, in id order. */
    public static List<SettingItem> buildItems(Activity activity) {
        List<SettingItem> list = new ArrayList<>();
        // Ids 1, 2 and 3 use their own item kinds, which ItemListAdapter reads for the active
        // state; id 11 is absent.
        list.add(new DialogChoicePreference(1, StringIds.toolbarFavorite, DrawableRes.toolbar_favorite, 0));
        list.add(new ToggleItem(2, StringIds.toolbarBookmark, DrawableRes.toolbar_bookmark, 0));
        list.add(new ShareItem(3, StringIds.toolbarNote, DrawableRes.toolbar_note, 0));
        list.add(new PlainItem(4, StringIds.toolbarShare, DrawableRes.toolbar_share, 0));
        list.add(new PlainItem(5, StringIds.toolbarSpeakTitle, DrawableRes.toolbar_speak, 0));
        list.add(new PlainItem(6, StringIds.toolbarRandom, DrawableRes.toolbar_random, StringIds.toolbarRandomTooltip));
        list.add(new PlainItem(7, StringIds.toolbarSpeakDescription, DrawableRes.toolbar_speak, 0));
        list.add(new PlainItem(8, StringIds.toolbarNext, DrawableRes.toolbar_next, StringIds.toolbarNextTooltip));
        list.add(new PlainItem(9, StringIds.toolbarPrevious, DrawableRes.toolbar_previous, StringIds.toolbarPreviousTooltip));
        list.add(new PlainItem(10, StringIds.toolbarEdit, DrawableRes.toolbar_edit, 0));
        list.add(new PlainItem(12, StringIds.toolbarTextBigger, DrawableRes.toolbar_text_bigger, 0));
        list.add(new PlainItem(13, StringIds.toolbarTextSmaller, DrawableRes.toolbar_text_smaller, 0));
        list.add(new PlainItem(14, StringIds.toolbarHistory, DrawableRes.toolbar_history, 0));
        list.add(new PlainItem(15, StringIds.toolbarManager, DrawableRes.toolbar_manager, 0));
        list.add(new PlainItem(16, StringIds.toolbarCopy, DrawableRes.toolbar_copy, StringIds.toolbarCopyTooltip));
        for (SettingItem item : list) {
            // Each item's three settings are read per id; these fields are package-private, so
            // only this package sets them.
            item.visible = AppUtils.isToolbarItemDefaultStatus(activity, item.id);
            item.available = AppUtils.isToolbarItemState(activity, item.id);
            item.order = AppUtils.getToolbarItemOrderId(activity, item.id);
        }
        return list;
    }

    /** Sorts by stored order, ties by id. */
    public static void sortItems(List<SettingItem> items) {
        // Integer.compare avoids subtraction overflow; with orders 2, 2, 1 for ids 8, 5, 9 the
        // result is 9, 5, 8.
        Collections.sort(items, (a, b) -> a.order != b.order ? Integer.compare(a.order, b.order) : Integer.compare(a.id, b.id));
    }

    /** The toolbar: allowed items the user shows, in order. A fresh list each call. */
    public static synchronized List<SettingItem> getItems(Activity activity) {
        if (cached == null) {
            List<SettingItem> all = buildItems(activity);
            sortItems(all);
            List<SettingItem> shown = new ArrayList<>();
            for (SettingItem item : all) {
                // An item needs both settings on, allowed by the build and chosen for the toolbar;
                // the rest stay out of the cache.
                if (item.isVisible() && item.isAvailable()) shown.add(item);
            }
            cached = shown;
        }
        // The copy keeps callers from changing the cache's order and contents, but the SettingItem
        // objects are shared, so changing one changes it in every later result.
        return new ArrayList<>(cached);
    }

    /** Forgets the toolbar list so the next getItems reads the stored order and state again. */
    public static synchronized void reload(Activity activity) {
        cached = null;
    }
}
