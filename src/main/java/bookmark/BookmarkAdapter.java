/*
 * Binds a list of ThreadItem bookmarks to checkable rows and tracks which bookmark ids are checked
 * in a SparseBooleanArray that the owning screen reads and writes directly. Tapping either the row
 * or its click area toggles the id, updates the checkbox and, when counting is on, moves the shown
 * count by one, then notifies the SelectionListener. Checked state is keyed by bookmark id rather
 * than by position, so it follows an entry when the shared list is reordered or gets inserts at
 * the top.
 */
package bookmark;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;
import app.resources.LayoutRes;

import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter {
    Context context;
    SelectionListener listener;
    List items;
    /**
     * Holds only checked ids mapped to true; unchecking deletes the key instead of storing false,
     * so size() equals the number of checked rows.
     */
    private SparseBooleanArray selectedIds;
    /**
     * When on, each toggle adds or subtracts one from the count shown in the row without changing
     * the stored count of the item.
     */
    private boolean countEnabled = false;

    public BookmarkAdapter(Context context, SelectionListener listener, List items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        selectedIds = new SparseBooleanArray();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    public boolean isCountEnabled() {
        return countEnabled;
    }

    public void setCountEnabled(boolean b) {
        countEnabled = b;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ThreadItem item = (ThreadItem) items.get(position);
        final ItemHolder itemHolder = (ItemHolder) holder;

        itemHolder.title.setText(item.title);
        itemHolder.countText.setText("" + item.count);

        // A color of -1 hides the dot; any other value tints it.
        if (item.color == -1)
            itemHolder.colorDot.setVisibility(View.GONE);
        else {
            itemHolder.colorDot.setVisibility(View.VISIBLE);
            itemHolder.colorDot.setColorFilter(item.color);
        }

        itemHolder.itemView.setClickable(true);

        // The listeners are recreated on every bind so that each captures the item and holder
        // currently bound to the view.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i;
                if (selectedIds.get(item.id)) {
                    selectedIds.delete(item.id);
                    itemHolder.checkBox.setChecked(false);
                    if (isCountEnabled())
                        try {
                            // Parses the shown count back from the text and subtracts one, so "4"
                            // becomes "3"; if the text does not parse, the stored count is shown
                            // instead.
                            i = Integer.parseInt(itemHolder.countText.getText().toString()) - 1;
                            itemHolder.countText.setText("" + i);
                        } catch (Exception e) {
                            itemHolder.countText.setText("" + item.count);
                        }

                } else {
                    selectedIds.put(item.id, true);
                    itemHolder.checkBox.setChecked(true);
                    if (isCountEnabled())
                        try {
                            i = Integer.parseInt(itemHolder.countText.getText().toString()) + 1;
                            itemHolder.countText.setText("" + i);
                        } catch (Exception e) {
                            itemHolder.countText.setText("" + item.count);
                        }
                }

                // Reports the holder's current adapter position, which can be
                // RecyclerView.NO_POSITION when the row is no longer bound.
                listener.onSelectionChanged(BookmarkAdapter.this, holder.getAdapterPosition());

            }

        });

        // The click area repeats the row's toggle so a tap there behaves the same as a tap on the
        // row.
        itemHolder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i;
                if (selectedIds.get(item.id)) {
                    selectedIds.delete(item.id);
                    itemHolder.checkBox.setChecked(false);

                    if (isCountEnabled())
                        try {
                            i = Integer.parseInt(itemHolder.countText.getText().toString()) - 1;
                            itemHolder.countText.setText("" + i);
                        } catch (Exception e) {
                            itemHolder.countText.setText("" + item.count);
                        }
                } else {
                    selectedIds.put(item.id, true);
                    itemHolder.checkBox.setChecked(true);

                    if (isCountEnabled())
                        try {
                            i = Integer.parseInt(itemHolder.countText.getText().toString()) + 1;
                            itemHolder.countText.setText("" + i);
                        } catch (Exception e) {
                            itemHolder.countText.setText("" + item.count);
                        }
                }

                listener.onSelectionChanged(BookmarkAdapter.this, holder.getAdapterPosition());

            }

        });

        // Set on every bind from the id map, because a recycled view still carries the checkbox
        // state of the row it showed before.
        itemHolder.checkBox.setChecked(selectedIds.get(item.id));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated against the parent for layout params but not attached, since RecyclerView adds
        // the view itself.
        View view = (LayoutInflater.from(context)).inflate(LayoutRes.bookmarkItem, parent, false);
        return new ItemHolder(view);
    }

    public interface SelectionListener {
        void onSelectionChanged(RecyclerView.Adapter adapter, int position);
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView countText;
        public View clickArea;
        public CheckBox checkBox;
        public ImageView colorDot;

        ItemHolder(View view) {
            super(view);
            title = view.findViewById(IdRes.itemTitle);
            countText = view.findViewById(IdRes.itemCount);
            clickArea = view.findViewById(IdRes.itemClickArea);
            checkBox = view.findViewById(IdRes.itemCheckBox);
            colorDot = view.findViewById(IdRes.itemColor);
        }


    }

}
