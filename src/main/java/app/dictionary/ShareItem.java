/*
 * Adds one stored flag to a SettingItem: applyState overwrites it and isActive returns the last
 * value written, which is false until the first call.
 */
package app.dictionary;

import android.content.Context;

/** The note item: marked when the entry has a note. */
public class ShareItem extends SettingItem {

    private boolean active;

    public ShareItem(int id, int titleRes, int iconRes, int tooltipRes) {
        super(id, titleRes, iconRes, tooltipRes);
    }

    public void applyState(boolean active, Context context) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
