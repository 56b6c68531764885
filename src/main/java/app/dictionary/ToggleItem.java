/*
 * Adds a toggled flag, a count and a colour to a SettingItem, kept in step by the two setters.
 */
package app.dictionary;

/** The bookmark item: on when the entry is in bookmarks, with their count and first colour. */
public class ToggleItem extends SettingItem {

    private boolean toggled;
    private int count;
    private int color;

    public ToggleItem(int id, int titleRes, int iconRes, int tooltipRes) {
        super(id, titleRes, iconRes, tooltipRes);
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        // Turning off zeroes count and colour, so no earlier values stay readable.
        if (!toggled) {
            count = 0;
            color = 0;
        }
    }

    /** Switches the item on, showing the bookmark count and tinting the icon with the colour. */
    public void setColorAndTint(int count, int color) {
        // The flag follows the count: a count of 3 turns the item on, while 0 leaves it off but
        // still stores the colour.
        this.toggled = count > 0;
        this.count = count;
        this.color = color;
    }

    public boolean isToggled() {
        return toggled;
    }

    public int getCount() {
        return count;
    }

    public int getColor() {
        return color;
    }
}
