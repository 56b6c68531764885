/*
 * Describes one toolbar button by id, title, icon and tooltip resources, plus three settings that
 * SettingItemRegistry.buildItems fills from stored preferences. Whether the tooltip was already
 * shown is kept in preferences per id, not in the object.
 */
package app.dictionary;

import android.app.Activity;

import com.bravolor.mainmodel.helper.AppUtils;

/**
 * One entry-page toolbar item (1 favorite, 2 bookmark, 3 note, 4 share, 5 speak title, 6 random,
 * 7 speak description, 8 next, 9 previous, 10 edit, 12/13 text size up/down, 14 history,
 * 15 toolbar manager, 16 copy). Items are equal when their ids are equal.
 */
public class SettingItem {

    public int id;
    public int titleRes;
    public int iconRes;
    /** Tooltip text shown on the first tap of a special item (0: none). */
    int tooltipRes;
    /** Allowed by the build configuration (description_toolbar_item_status_N). */
    boolean visible = true;
    /** Shown in the toolbar rather than in the "more" menu (description_toolbar_item_state_N). */
    boolean available = true;
    /** Stored position (description_toolbar_item_order_id_N). */
    int order;

    /**
     * Only the id is set, which is enough for equals-based lookups in item lists.
     */
    public SettingItem(int id) {
        this.id = id;
    }

    public SettingItem(int id, int titleRes, int iconRes, int tooltipRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.tooltipRes = tooltipRes;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAvailable() {
        return available;
    }

    /** Special items explain themselves with a tooltip on their first tap and have a help action. */
    public boolean isSpecial() {
        // A tooltip resource of 0 marks an ordinary item; in the registry items 6, 8, 9 and 16
        // carry one.
        return tooltipRes != 0;
    }

    /** True once the item's tooltip has been shown. */
    public boolean isEnabledFor(Activity activity) {
        // Keyed by id, so every SettingItem instance with the same id gets the same answer.
        return AppUtils.isToolbarTooltipShown(activity, id);
    }

    /** Records that the tooltip has been shown. */
    public void toggleFor(Activity activity) {
        AppUtils.setToolbarTooltipShown(activity, id, true);
    }

    /** The tooltip text resource. */
    public int getRank() {
        return tooltipRes;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof makes subclasses with the same id equal, e.g. a PlainItem and a bare
        // SettingItem both with id 6.
        return o instanceof SettingItem && ((SettingItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
