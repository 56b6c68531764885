/*
 * Adds one flag, header, that ItemListAdapter reads to draw the button active and to send its tap
 * to onItemToggle instead of onItemTap.
 */
package app.dictionary;

/** A toolbar item with an "active" look (header) while its action runs, e.g. speaking. */
public class PlainItem extends SettingItem {

    private boolean header;

    public PlainItem(int id, int titleRes, int iconRes, int tooltipRes) {
        super(id, titleRes, iconRes, tooltipRes);
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isHeader() {
        return header;
    }
}
