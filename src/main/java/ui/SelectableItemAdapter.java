/*
 * Shows a list of Item rows, each a checkbox with a title plus a badge and two buttons, and keeps
 * at most one of them selected. Selection is held both as the selected Item and as its row index:
 * a checkbox is checked when its item's id equals the selected item's id, and the index tells
 * which old row to redraw when another row is tapped.
 */
package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.resources.IdRes;
import app.resources.LayoutRes;

public class SelectableItemAdapter extends RecyclerView.Adapter {
    ArrayList<Item> items = new ArrayList<>();
    private Item selectedItem =null;

    /**
     * Starts at 0 even with nothing selected, so the first tap also redraws row 0.
     */
    private int selectedPosition = 0;

    public void setItems(List<Item> items){
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * Finds the first row whose id matches, e.g. ids [3, 7, 9] and an item with id 7 give position
     * 1; a null item or an id not in the list leaves the position unchanged.
     */
    public void setSelectedItem(Item item){
        this.selectedItem = item;
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i).id == item.id) {
                selectedPosition = i;
                break;
            }
        }
    }
    private void onItemClicked(ItemViewHolder holder, View view) {
        selectedItem = items.get(holder.getBindingAdapterPosition());
        // Refresh the newly selected row and the previously selected one
        notifyItemChanged(holder.getBindingAdapterPosition());
        notifyItemChanged(selectedPosition);
        // Updated only after both notifications so the old index still points at the previously
        // checked row when it is redrawn, e.g. selection at 0, tap row 2: rows 2 and 0 rebind,
        // then the index becomes 2.
        selectedPosition = holder.getBindingAdapterPosition();
    }
    private static void onEditClick(View view) {

    }

    private static void onDeleteClick(View view) {

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }
    public void bindItem(ItemViewHolder holder, int position){

        Item item = items.get(position);
        holder.newBadge.setVisibility(item.visible?View.VISIBLE:View.GONE);
        holder.checkBox.setText(items.get(position).title);
        // Matching by id rather than by reference keeps an item checked after setItems supplies
        // new objects with the same ids.
        holder.checkBox.setChecked(selectedItem != null && items.get(position).id == selectedItem.id);
        // The lambda reads the holder's position at click time, not the position bound here, so it
        // stays correct after rows move.
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, view));
        holder.infoButton.setOnClickListener(SelectableItemAdapter::onEditClick);
        holder.deleteButton.setOnClickListener(SelectableItemAdapter::onDeleteClick);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.selectableItem, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the same position.
        return position;
    }

    static public class Item
    {
        public int id;
        public String title;
        public boolean isNew;
        /**
         * Drives the badge; false after construction and independent of isNew.
         */
        public boolean visible;
        public Item(int id, String title, boolean isNew) {
            this.id = id;
            this.title = title;
            this.isNew = isNew;
            visible=false;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", isNew=" + isNew +
                    '}';
        }
    }
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        View newBadge;
        View infoButton;
        View deleteButton;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(IdRes.itemCheckBox);
            newBadge = itemView.findViewById(IdRes.newBadge);
            infoButton = itemView.findViewById(IdRes.infoButton);
            deleteButton = itemView.findViewById(IdRes.deleteButton);
        }
    }
    public Item getSelectedItem() {
        return selectedItem;
    }
}
