/*
 * Holds one entry of a reorderable menu page: its key, title, icon, the disabled, enabled, active
 * and modified flags, and a stored order value. loadState and saveState read and write that order
 * through AppUtils under the entry's key. MenuDragItem draws the entry onto the floating view
 * while it is dragged. It takes the entry from the tag of the touched row.
 */
package ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.bravolor.mainmodel.helper.AppUtils;
import com.woxthebox.draglistview.DragItem;

import app.resources.ColorIds;
import app.resources.IdRes;

/**
 * A menu page entry. disabled and enabled start as opposites, but each can be changed on its own
 * through its public field.
 */
public class TabMenuItem{

    /**
     * The entry's identity in the saved page order; loadState and saveState both use it.
     */
    public int key;
    public String title;
    /**
     * The constructor never sets this field, so toString prints null until a caller assigns it.
     */
    public String label;
    public int iconRes;
    public boolean disabled;
    public boolean enabled;
    public boolean active;
    public boolean modified;
    /**
     * Order value read by loadState; it stays 0 until loadState runs.
     */
    public int state;
    /**
     * title and iconRes are stored as given. label stays unset and modified starts false.
     */
    public TabMenuItem(int key, String title, int iconRes, boolean disabled, boolean isActive) {
        this.key = key;
        this.title = title;
        this.iconRes = iconRes;
        this.disabled = disabled;
        this.enabled = !disabled;
        this.active = isActive;
    }
    public boolean isActive() {
        return active;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
    /**
     * Reads the saved order for this key. The stored value is kept in state and only changes when
     * loadState is called again.
     */
    public void loadState(final Context context){
        this.state = AppUtils.getPageOrderId(context, key);
    }
    /**
     * Writes the given order value for this key. It does not update the state field.
     */
    public void saveState(final Context context,final int state){
        AppUtils.setPageOrderId(context, key, state);
    }
    @NonNull
    @Override
    public String toString() {
        return "#"+label+";"+"\t\t"+" isActive:"+isActive()+"; isEnabled:"+isEnabled();
    }

    /**
     * Binds the floating copy of a row while the drag list moves it.
     */
    public static class MenuDragItem extends DragItem {
        public MenuDragItem(Context context, int layoutId){
            super(context, layoutId);
        }
        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The touched row must carry its TabMenuItem as its tag. Any other tag throws
            // ClassCastException, and a missing tag fails with NullPointerException at
            // item.iconRes.
            TabMenuItem item =  (TabMenuItem) clickedView.getTag();
            ((ImageView)dragView.findViewById(IdRes.menuIcon)).setImageResource(item.iconRes);
            ((TextView) dragView.findViewById(IdRes.menuTitle)).setText(item.title);

            // A disabled item shows the disabled icon in place of the switch and cannot be
            // interacted with while dragged.
            if(!item.isEnabled()){
                dragView.findViewById(IdRes.menuSwitch).setVisibility(View.GONE);
                dragView.findViewById(IdRes.menuDisabledIcon).setVisibility(View.VISIBLE);
                dragView.setEnabled(false);
            }else{
                dragView.findViewById(IdRes.menuSwitch).setVisibility(View.VISIBLE);
                dragView.findViewById(IdRes.menuDisabledIcon).setVisibility(View.GONE);
                final SwitchCompat switchView = dragView.findViewById(IdRes.menuSwitch);
                // The switch only mirrors active. No listener is attached here, so toggling the
                // drag copy does not change the item.
                switchView.setChecked(item.isActive());
                dragView.setEnabled(true);
            }
            // The background is set after both branches, so enabled and disabled items share the
            // drag background colour.
            dragView.findViewById(IdRes.menuItemContainer).setBackgroundColor(dragView.getResources().getColor(ColorIds.dragItemBackground));
        }
    }
}
