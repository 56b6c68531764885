/*
 * Backs a draggable settings list in which each row shows a page's title and icon plus a checkbox
 * for its visibility. Rows are inflated from the given layout, and the grab handle id and
 * long-press flag reach the drag library through each view holder. Both bind overloads go through
 * bindItem, which writes checkbox changes straight back into the PageItem objects in the list.
 */
package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

import app.donate.ToolbarDialog;
import app.resources.IdRes;

public class SettingsDragAdapter extends DragItemAdapter {

    private int itemLayoutId;
    private int grabHandleId;
    private boolean dragOnLongPress;

    /**
     * Stable ids are turned on so the drag library can follow rows by pageId while items move.
     */
    public SettingsDragAdapter(List list, int itemLayoutId, int grabHandleId, boolean dragOnLongPress) {
        super();
        this.itemLayoutId = itemLayoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new SettingsViewHolder(view);
    }

    public void bindItem(final SettingsViewHolder holder, int position) {
        // The superclass bind runs first so the library can set up drag state for this position.
        super.onBindViewHolder(holder, position);
        final ToolbarDialog.PageItem item = (ToolbarDialog.PageItem) mItemList.get(position);
        holder.titleView.setText(item.title);
        holder.iconView.setImageResource(item.iconRes);
        // The row view is tagged with its PageItem so code holding only the view can find the
        // item.
        holder.itemView.setTag(mItemList.get(position));
        holder.checkBox.setChecked(((ToolbarDialog.PageItem) mItemList.get(position)).visible);
        // Skips the checkbox's animation, so a recycled row shows its new state at once.
        holder.checkBox.jumpDrawablesToCurrentState();
        // Tapping anywhere on the row toggles the checkbox and saves the result into the item's
        // visible field.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                item.visible = holder.checkBox.isChecked();
            }
        });
    }

    /**
     * Both bind signatures route to the same logic and cast to SettingsViewHolder, which
     * onCreateViewHolder always returns.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SettingsViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(DragItemAdapter.ViewHolder holder, int position) {
        bindItem((SettingsViewHolder) holder, position);
    }

    /**
     * Uses pageId as the stable id, so ids must be unique across the list.
     */
    @Override
    public long getUniqueItemId(int position) {
        return ((ToolbarDialog.PageItem) mItemList.get(position)).pageId;
    }

    /**
     * Caches the row's subviews, looked up by fixed ids, that every inflated item layout is
     * expected to contain.
     */
    class SettingsViewHolder extends com.woxthebox.draglistview.DragItemAdapter.ViewHolder {
        TextView titleView;
        ImageView iconView;
        CheckBox checkBox;
        View rowView;

        SettingsViewHolder(View itemView) {
            // Passing the grab handle id and long-press flag lets the library ViewHolder decide
            // how a drag is started.
            super(itemView, SettingsDragAdapter.this.grabHandleId, SettingsDragAdapter.this.dragOnLongPress);
            rowView = itemView.findViewById(IdRes.itemLayout);
            iconView = (ImageView) itemView.findViewById(IdRes.icon);
            titleView = (TextView) itemView.findViewById(IdRes.title);
            checkBox = (CheckBox) itemView.findViewById(IdRes.checkBox);
        }

    }
}
