/*
 * Drives a reorderable list of TabMenuItem rows on top of the draglistview DragItemAdapter, which
 * holds the items in mItemList. Each row shows a title, an icon tinted with the app's primary
 * colour, and either an on/off switch or, for disabled items, a disabled icon. Flipping a switch,
 * directly or by tapping the row container, writes the new state into the item, marks it modified
 * and raises the public toggled flag for callers to read.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppUtils;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

import app.resources.IdRes;

public class MenuDragAdapter extends DragItemAdapter {

    private int layoutResId;
    private int grabHandleId;
    private boolean dragOnLongPress;
    /**
     * Starts false and becomes true on the first switch change in any row; nothing in this class
     * resets it.
     */
    public boolean toggled;
    public boolean pending;
    /**
     * Teal fallback; the constructor replaces it with the value from AppUtils.getPrimaryColor for
     * the given context.
     */
    private int color = Color.parseColor("#009688");
    /**
     * Stable ids come from TabMenuItem.key, so keys must be unique within the list.
     */
    public MenuDragAdapter(List list, int layoutId, int grabHandleId, boolean dragOnLongPress, Context context) {
        super();
        this.layoutResId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        toggled = false;
        pending = false;

        // Stable ids let rows be tracked through getUniqueItemId while they are dragged and
        // reordered.
        setHasStableIds(true);
        setItemList(list);


        color = AppUtils.getPrimaryColor(context);
    }
    public void bindItem(MenuViewHolder holder, int position){
        super.onBindViewHolder(holder, position);
        // The list is raw-typed, so every entry must be a TabMenuItem or this cast fails.
        TabMenuItem item = (TabMenuItem) mItemList.get(position);
        holder.titleView.setText(item.title);
        holder.iconView.setImageResource(item.iconRes);
        holder.iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        holder.itemView.setTag(mItemList.get(position));
        if(!item.isEnabled()){
            holder.switchView.setVisibility(View.GONE);
            holder.disabledIcon.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
        }else{
            holder.switchView.setVisibility(View.VISIBLE);
            holder.disabledIcon.setVisibility(View.GONE);
            // Detaching the old listener first means setChecked below cannot fire a listener left
            // over from a recycled row and flag that row's item as toggled or modified.
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(item.isActive());
            holder.itemView.setEnabled(true);
        }
        // Attached after the checked state is set, so only later changes reach it; each change
        // updates this row's own item.
        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggled = true;
                item.setActive(isChecked);
                item.setModified(true);
            }
        });
        // Tapping the container flips the switch, which then runs the listener above, so row taps
        // and switch taps have the same effect.
        holder.dragView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.switchView.setChecked(!holder.switchView.isChecked());
            }
        });
    }
    @Override
    public long getUniqueItemId(int position) {
        return ((TabMenuItem)mItemList.get(position)).key;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new MenuViewHolder(view);
    }
    /**
     * Both onBindViewHolder overloads route to bindItem; the casts hold because onCreateViewHolder
     * only ever creates MenuViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((MenuViewHolder) holder, position);
    }
    @Override
    public void onBindViewHolder(DragItemAdapter.ViewHolder holder, int position) {
        bindItem((MenuViewHolder) holder, position);
    }

    class MenuViewHolder extends DragItemAdapter.ViewHolder {

        View dragView;
        TextView titleView;
        SwitchCompat switchView;
        ImageView disabledIcon;
        ImageView iconView;

        /**
         * grabHandleId and dragOnLongPress come from the enclosing adapter and tell
         * DragItemAdapter.ViewHolder which view starts a drag and whether a long press is needed.
         */
        MenuViewHolder(final View itemView) {
            super(itemView, grabHandleId, dragOnLongPress);
            dragView = itemView.findViewById(IdRes.menuItemContainer);
            iconView = itemView.findViewById(IdRes.menuIcon);
            titleView = itemView.findViewById(IdRes.menuTitle);
            switchView = itemView.findViewById(IdRes.menuSwitch);
            disabledIcon = itemView.findViewById(IdRes.menuDisabledIcon);
        }
    }
}
