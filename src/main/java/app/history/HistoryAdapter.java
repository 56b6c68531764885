/*
 * Binds a list of DictItem entries into history rows and routes row gestures to an ItemListener.
 * Each bind sets the flag icons, optional category panel, a 1-based index, the HTML title, a time
 * stamp whose format depends on how recent the entry is, and a language flag. Multi-selection is
 * kept as a set of entry ids: while it is non-empty, every bound row shows its checkbox. Tapping
 * the row asks for delete confirmation; on success the entry is removed from the shared list and
 * the following rows are rebound so their index labels shift.
 */
package app.history;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dictionary.DictItem;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import graphics.DrawableLoader;

/*
 * This adapter is for recyclerview component.
 */
public class HistoryAdapter extends
    RecyclerView.Adapter {
    /**
     * Used for inflation, settings lookups through AppUtils, and as the owner of the delete
     * confirmation dialog.
     */
    private Context context;
    /**
     * Raw list of DictItem, held by reference: the delete path removes from this same object, so
     * the caller's list shrinks too.
     */
    private List items;
    private ItemListener listener;
    /**
     * Keyed by entry id, not position, so selection survives rows moving; only true values are
     * stored because deselecting deletes the key, which makes size() the selected count.
     */
    private SparseBooleanArray selectedKeys;
    /**
     * Style resource compared against each holder's last applied value, so restyling happens only
     * when it changes.
     */
    private int textAppearance;

    public interface ItemListener {
        public void onItemClick(SelectedEntry selectedItem);
        public void onItemLongClick(SelectedEntry selectedItem);
        /**
         * The returned id must be positive for the adapter to drop the row from its list.
         */
        public long removeItem(int id, boolean triggerUpdate);
        public void onItemOpened(int position);
        public void onItemCountChanged(int count);
    }

    /**
     * Carries the row's own checkbox and overlay so selection changes can repaint the visible row
     * directly without rebinding it.
     */
    public class SelectedEntry {
        public DictItem entry;
        public CheckBox checkBox;
        public View rowView;
    }

    public HistoryAdapter(Context context,
        ItemListener listener, List items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        selectedKeys = new SparseBooleanArray();
        textAppearance = AppUtils.getTextAppearance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(LayoutRes.history_item,
            parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only the cached value changes; rows pick up the new style the next time they are bound.
     */
    public void refreshTextAppearance() {
        textAppearance = AppUtils.getTextAppearance(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
        int position) {
        // The cast is needed because the list is raw.
        final DictItem hword = (DictItem) items.get(position);
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;

        // flag icons, and the category panel when that mode is enabled
        holder.starIcon.setVisibility(hword.isEdited ? View.VISIBLE : View.GONE);
        holder.pinIcon.setVisibility(hword.hasNote ? View.VISIBLE : View.GONE);
        holder.flagIcon.setVisibility(hword.isAdded ? View.VISIBLE : View.GONE);
        // The panel is hidden when the word has no category, so a recycled row does not keep the
        // previous word's panel.
        if (AppUtils.isCategoryModeEnabled(context) && hword.categoryItem != null) {
            holder.extraPanel.setVisibility(View.VISIBLE);
            holder.subtitle.setText(hword.categoryItem.title);
        } else {
            holder.extraPanel.setVisibility(View.GONE);
        }

        holder.index.setText(String.valueOf(position + 1));

        holder.title.setText(Helper.fromHtmlCompat(hword.title));

        // The stored value is multiplied into milliseconds; the long literal keeps the product in
        // long arithmetic, e.g. 1,700,000,000 becomes 1,700,000,000,000 without int overflow.
        long date = hword.favoriteDate * 1000L;
        long now = System.currentTimeMillis();
        Date dHistoryItem = new Date(date);
        Calendar itemCalendar = Calendar.getInstance();
        itemCalendar.setTime(dHistoryItem);

        Date dNow = new Date(now);
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(dNow);

        String displayTime;

        int itemYear = itemCalendar.get(Calendar.YEAR);
        int itemMonth = itemCalendar.get(Calendar.MONTH);
        int itemDay = itemCalendar.get(Calendar.DAY_OF_MONTH);

        int nowYear = nowCalendar.get(Calendar.YEAR);
        int nowMonth = nowCalendar.get(Calendar.MONTH);
        int nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);

        // Calendars use the default time zone. The same day shows only the time, e.g. "09:30 pm"
        // (lowercasing also lowers AM/PM). Another day of the same year shows "05 march" whether
        // or not the month matches. A different year shows "march 05, 2021".
        if (itemYear == nowYear) {
            if (itemMonth == nowMonth) {
                if (itemDay == nowDay) {
                    boolean sys24 = AppUtils.is24HourFormat(context);
                    SimpleDateFormat sdf = new SimpleDateFormat(
                        sys24 ? "HH:mm" : "hh:mm a");
                    displayTime = sdf.format(itemCalendar.getTime())
                        .toLowerCase(Locale.ENGLISH);
                } else {
                    DateFormat dfDate = new SimpleDateFormat("dd MMMM");
                    displayTime = dfDate.format(itemCalendar.getTime())
                        .toLowerCase(Locale.ENGLISH);
                }
            } else {
                DateFormat dfDate = new SimpleDateFormat("dd MMMM");
                displayTime = dfDate.format(itemCalendar.getTime())
                    .toLowerCase(Locale.ENGLISH);
            }
        } else {
            DateFormat dfDate = new SimpleDateFormat("MMMM dd, yyyy");
            displayTime = dfDate.format(itemCalendar.getTime())
                .toLowerCase(Locale.ENGLISH);
        }
        holder.dateText.setText(displayTime);

        // The flag is shown only in two-language mode; lang 0 selects the first language's flag
        // and any other value selects the second.
        holder.statusIcon.setVisibility(
            AppUtils.isTwoLanguageSupported(context) ?
            View.VISIBLE : View.GONE);
        if (AppUtils.isTwoLanguageSupported(context)) {
            holder.statusIcon.setImageDrawable(
                hword.lang == 0 ?
                DrawableLoader.load(context, AppUtils
                    .getFirstLanguageCountryCode(context)) :
                DrawableLoader.load(context, AppUtils
                    .getSecondLanguageCountryCode(context)));
        }

        // A new listener is made on every bind so it captures this bind's word and position.
        holder.row.setOnClickListener(
            new DeleteClickListener(this, hword, position));
        // Selection mode is on while any id is selected. The overlay colour (20 << 24) is black at
        // alpha 20 of 255, a light tint; 0 is fully transparent.
        boolean isItemSelected = false;
        if (selectedKeys.size() > 0) {
            isItemSelected = selectedKeys.get(hword.id);

            holder.checkContainer.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isItemSelected);
            // Skips the checkbox transition animation so a recycled row does not animate into its
            // new state.
            holder.checkBox.jumpDrawablesToCurrentState();
            holder.selectionOverlay.setBackgroundColor(isItemSelected ?
                (20 << 24) | 0x000000 : 0);
        } else {
            // Resets a recycled row that may have been shown checked in an earlier selection.
            holder.checkBox.setChecked(false);
            holder.checkContainer.setVisibility(View.GONE);
            holder.selectionOverlay.setBackgroundColor(0x00000000);
        }

        // Hands the listener this holder's current views so the selection state can be painted
        // onto them.
        holder.checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectedEntry selectedEntry = new SelectedEntry();
                selectedEntry.entry = hword;
                selectedEntry.checkBox = holder.checkBox;
                selectedEntry.rowView = holder.selectionOverlay;
                listener.onItemClick(selectedEntry);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SelectedEntry selectedEntry = new SelectedEntry();
                selectedEntry.entry = hword;
                selectedEntry.checkBox = holder.checkBox;
                selectedEntry.rowView = holder.selectionOverlay;
                listener.onItemLongClick(selectedEntry);
                // Returning true consumes the long press so a click is not also delivered.
                return true;
            }
        });

        holder.applyTextAppearance(context, textAppearance);

        holder.itemView.setLongClickable(true);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(
            new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than using the bound one, so later
                // removals are reflected; RecyclerView returns NO_POSITION (-1) for a row being
                // removed.
                listener.onItemOpened(holder.getAdapterPosition());
            }
        });
    }

    public int getSelectedCount() {
        return selectedKeys.size();
    }

    /**
     * Returns the live array, so callers see and affect later changes.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedKeys;
    }

    /**
     * A fresh empty array makes the next bind of every row take the non-selection branch, hiding
     * all checkboxes.
     */
    public void clearSelection() {
        selectedKeys = new SparseBooleanArray();
        this.notifyDataSetChanged();
    }

    public void toggleSelection(SelectedEntry selectedItem) {
        int entryId = selectedItem.entry.id;
        // An absent id reads as false, so an unselected entry becomes selected.
        boolean isSelected = selectedKeys.get(entryId);
        setItemSelected(selectedItem, (!isSelected));
    }

    /**
     * Changes only the key set and the views in the entry; no notify call is made here.
     */
    private void setItemSelected(SelectedEntry selectedItem, boolean isChecked) {
        int entryId = selectedItem.entry.id;
        if (isChecked) {
            selectedKeys.put(entryId, isChecked);
            selectedItem.checkBox.setChecked(true);
            selectedItem.rowView.setBackgroundColor((20 << 24) | 0x000000);
        } else {
            selectedKeys.delete(entryId);
            selectedItem.checkBox.setChecked(false);
            selectedItem.rowView.setBackgroundColor(0);
        }
    }

    private static class ItemViewHolder
        extends RecyclerView.ViewHolder {

        /**
         * -1 marks that no style has been applied, so the first bind always applies one.
         */
        int appliedTextAppearance = -1;
        public TextView title;
        LinearLayout row;
        TextView index;
        ImageView thumbnail;
        TextView dateText;
        View selectionOverlay;
        CheckBox checkBox;
        View checkContainer;
        View extraPanel;
        ImageView extraIcon;
        TextView subtitle;
        ImageView statusIcon;

        // flag icons
        ImageView starIcon;
        ImageView pinIcon;
        ImageView flagIcon;

        /**
         * Looks up each child view once per holder so binds avoid repeated searches.
         */
        public ItemViewHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(IdRes.item_title);
            thumbnail = itemView.findViewById(IdRes.item_thumbnail);
            row = itemView.findViewById(IdRes.item_row);
            index = itemView.findViewById(IdRes.item_index);
            selectionOverlay = itemView.findViewById(IdRes.selection_overlay);
            statusIcon = itemView.findViewById(IdRes.status_icon);

            pinIcon = itemView.findViewById(IdRes.pin_icon);
            starIcon = itemView.findViewById(IdRes.star_icon);
            flagIcon = itemView.findViewById(IdRes.flag_icon);

            extraPanel = itemView.findViewById(IdRes.extra_panel);
            extraIcon = itemView.findViewById(IdRes.extra_icon);
            subtitle = itemView.findViewById(IdRes.item_subtitle);

            checkBox = itemView.findViewById(IdRes.check_box);
            checkContainer = itemView.findViewById(IdRes.check_container);
            dateText = itemView.findViewById(IdRes.date_text);
        }

        /**
         * setTextAppearance would replace the text colour and typeface, so both are saved first
         * and restored after, leaving only the style's other attributes. If reading the typeface
         * throws, the error is sent to Crashlytics and the style's own typeface is kept.
         */
        public void applyTextAppearance(Context context, int textAppearance) {
            if (appliedTextAppearance != textAppearance) {
                Typeface oldTypeface;
                try {
                    oldTypeface =
                        title.getTypeface();
                } catch (Exception e) {
                    FirebaseCrashlytics
                        .getInstance().recordException(e);
                    oldTypeface = null;
                }
                final ColorStateList csl =
                    title.getTextColors();
                title.setTextAppearance(textAppearance);
                title.setTextColor(csl);
                if (oldTypeface != null) {
                    title.setTypeface(oldTypeface);
                }
                appliedTextAppearance = textAppearance;
            }
        }
    }

    /**
     * Static, so it holds its adapter explicitly; the position it stores is the one current at
     * bind time.
     */
    static class DeleteClickListener implements View.OnClickListener {
        final HistoryAdapter adapter;
        final DictItem word;
        final int position;

        DeleteClickListener(HistoryAdapter adapter, DictItem word, int position) {
            this.adapter = adapter;
            this.word = word;
            this.position = position;
        }

        @Override
        public void onClick(final View v) {
            final Context context = adapter.context;
            // The confirmation callback is a DeleteConfirmListener that keeps a reference back to
            // this click listener for its word and position.
            Helper.showConfirmDialog(StringIds.confirm_delete, 0,
                context, false, false, new DeleteConfirmListener(this));
        }

        class DeleteConfirmListener implements
            DialogInterface.OnClickListener {
            final DeleteClickListener clickListener;

            DeleteConfirmListener(DeleteClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The id removal is delegated to the listener with triggerUpdate set to true.
                final long deletedId = adapter.
                    listener.removeItem(clickListener.word.id, true);
                if (deletedId > 0) {
                    final List<DictItem> words =
                        adapter.items;
                    // Removes the same object that was bound, using the list's equals lookup, not
                    // the index.
                    words.remove(clickListener.word);
                    adapter.notifyItemRemoved(clickListener.position);
                    // Rebinding from the removed position refreshes the position + 1 labels and
                    // the positions captured for later deletes; e.g. removing position 2 of 5
                    // relabels the old rows 4 and 5 as 3 and 4.
                    adapter.notifyItemRangeChanged(
                        clickListener.position,
                        adapter.getItemCount());
                    // Reports the new size after removal so the caller can react to the count.
                    adapter.listener.
                        onItemCountChanged(adapter.getItemCount());
                }
            }
        }
    }
}
