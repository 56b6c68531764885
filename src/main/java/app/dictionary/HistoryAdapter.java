/*
 * Lists history entries (PageRef) in a RecyclerView, with a one-based index, a relative date,
 * optional flag and category line, and a multi-select mode. Selection lives in selectedItems,
 * keyed by item id. While it holds any key, every bound row shows its checkbox, and taps on the
 * check area or long presses hand a Selection to the Listener, which decides whether to call
 * toggleSelection. A tap on the row container asks for confirmation and removes the item once
 * Listener.deleteItem reports a positive result. A tap elsewhere on the row opens the item at its
 * current adapter position.
 */
package app.dictionary;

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

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import graphics.DrawableLoader;

public class HistoryAdapter extends RecyclerView.Adapter {


    public interface Listener {
        /**
         * Called with the entry's id, not a list position, and with confirm set to true; a result
         * above zero counts as success and triggers removal from the list.
         */
        long deleteItem(int i, boolean confirm);
        void onItemOpened(int position);
        void onSelectionClick(Selection selection);
        void onItemLongPressed(Selection selection);

        /**
         * Receives the remaining item count after a successful delete, so the host can show its
         * empty view when it reaches 0.
         */
        void updateEmptyState(int i);
    }

    private static class EntryViewHolder extends RecyclerView.ViewHolder {
        /**
         * -1 matches no real style, so the first applyTextStyle call always applies the style.
         */
        int currentStyle = -1;

        TextView titleText;
        ImageView iconView;
        LinearLayout container;

        TextView indexText;
        CheckBox checkBox;
        View checkArea;

        ImageView badge;
        ImageView pinnedIcon;
        ImageView lockIcon;

        ImageView statusIcon;
        ImageView extraIcon;
        TextView countText;

        TextView dateText;

        View noteLayout;
        ImageView noteIcon;
        TextView noteText;

        View rowBackground;
        public EntryViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(IdRes.historyTitle);
            iconView = itemView.findViewById(IdRes.historyIcon);
            container = itemView.findViewById(IdRes.historyContainer);

            indexText = itemView.findViewById(IdRes.historyIndex);
            rowBackground = itemView.findViewById(IdRes.historyRow);

            statusIcon = itemView.findViewById(IdRes.historyStatusIcon);
            badge = itemView.findViewById(IdRes.historyBadge);
            pinnedIcon = itemView.findViewById(IdRes.historyPinned);
            lockIcon = itemView.findViewById(IdRes.historyLock);

            noteLayout = itemView.findViewById(IdRes.historyNoteLayout);
            noteIcon = itemView.findViewById(IdRes.historyNoteIcon);
            noteText = itemView.findViewById(IdRes.historyNoteText);

            checkBox = itemView.findViewById(IdRes.historyCheckBox);
            checkArea = itemView.findViewById(IdRes.historyCheckArea);

            extraIcon = itemView.findViewById(IdRes.historyExtraIcon);
            countText = itemView.findViewById(IdRes.historyCount);

            dateText = itemView.findViewById(IdRes.historyDate);
        }


        /**
         * setTextAppearance also replaces the text color and typeface, so both are saved first and
         * put back afterwards; only the other appearance attributes such as size change. The
         * method does nothing when the style is already applied, which keeps rebinding cheap. If
         * reading the typeface throws, the error goes to Crashlytics and the typeface from the new
         * appearance is kept.
         */
        public void applyTextStyle(Context context, int textStyle) {
            if(currentStyle != textStyle) {
                Typeface oldTypeface = null;
                try {
                    oldTypeface =  titleText.getTypeface();
                }
                catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

                ColorStateList colorStateList =  titleText.getTextColors();

                titleText.setTextAppearance(textStyle);
                titleText.setTextColor(colorStateList);

                if(oldTypeface != null) {
                    titleText.setTypeface(oldTypeface);
                }

                currentStyle = textStyle;
            }
        }
    }


    private Context context;
    private List items;
    private Listener listener;
    /**
     * Keys are PageRef ids, not positions, so a selection stays with its item when rows shift
     * after a delete; present keys always map to true.
     */
    private SparseBooleanArray selectedItems;

    public HistoryAdapter(Context context, Listener listener, List items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        selectedItems = new SparseBooleanArray();
        textStyle = AppUtils.getTextAppearance(context);
    }

    /**
     * Read in the constructor and again by refreshTextStyle; each row applies it when bound.
     */
    private int textStyle;

    /**
     * Holds the item and the position captured at bind time; the position is used only for the
     * change notifications after the delete.
     */
    class DeleteClickListener implements  View.OnClickListener {

        final  PageRef item;
        final  int position;
        final  HistoryAdapter adapter;
        DeleteClickListener(HistoryAdapter adapter, PageRef item, int position) {
            this.adapter = adapter;
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View view) {

            // The delete runs inside the dialog's click callback, so nothing is removed before the
            // user confirms.
            Helper.showConfirmDialog(StringIds.deleteConfirmMessage, 0, adapter.context, false, false, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    long res = adapter.listener.deleteItem(item.id, true);
                    if (res > 0) {
                        // remove(Object) matches through PageRef.equals, which compares only ids.
                        adapter.items.remove(item);
                        adapter.notifyItemRemoved(position);
                        // Rebinds the rows from the removed position on, so their one-based index
                        // numbers and captured positions are refreshed. For example, after
                        // deleting the row labelled "2.", the next row moves up to position 1 and
                        // is rebound to show "2.".
                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                        adapter.listener.updateEmptyState(adapter.getItemCount());
                    }
                }
            });
        }
    };


    /**
     * Bundles an item with its row's checkbox and background view, so the listener can change the
     * visible row without a full rebind.
     */
    public class Selection {
        public PageRef item;
        public CheckBox checkBox;
        public View rowView;
    }


    /**
     * Updates the map and the visible views together. Rows that are off screen pick up the state
     * from selectedItems on their next bind.
     */
    private void setItemSelected(Selection entry, boolean selected ) {

        int id = entry.item.id;
        if(selected) {
            selectedItems.put(id, selected);
            entry.checkBox.setChecked(true);

            // Same selection background as onBindViewHolder uses; 0 clears it to transparent.
            entry.rowView.setBackgroundColor(335544320);
        }
        else  {
            selectedItems.delete(id);
            entry.checkBox.setChecked(false);
            entry.rowView.setBackgroundColor(0);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live array rather than a copy; clearSelection swaps in a new array, so a
     * reference taken earlier keeps its old contents.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }
    /**
     * A new array empties the selection, and the full rebind hides every checkbox because the
     * selected count is now 0.
     */
    public void  clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleSelection(Selection entry) {
        int id = entry.item.id;
        // SparseBooleanArray.get returns false for absent keys, so an unselected id becomes
        // selected, while a selected id is deleted from the map.
        boolean selected = !selectedItems.get(id);
        setItemSelected(entry, selected);
    }

    /**
     * No notify here, so the new style shows up only as rows are rebound.
     */
    public void refreshTextStyle() {
        textStyle = AppUtils.getTextAppearance(context);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pageHolder, int position) {
        PageRef item = (PageRef) items.get(position);
        final EntryViewHolder holder = (EntryViewHolder)  pageHolder;
        final  RecyclerView.ViewHolder viewHolder = pageHolder;
        // Each flag controls its own icon and is set on every bind, because recycled rows would
        // otherwise keep the previous item's icons.
        holder.pinnedIcon.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);
        holder.badge.setVisibility(item.hasNote ? View.VISIBLE : View.GONE);
        holder.lockIcon.setVisibility(item.isAdded ? View.VISIBLE : View.GONE);
        boolean isModeCategoryEnabled = AppUtils.isCategoryModeEnabled(context);
        // The category line appears only when category mode is on and the item has a category.
        if(isModeCategoryEnabled &&  item.categoryItem != null) {

            holder.noteLayout.setVisibility(View.VISIBLE);
            holder.noteText.setText(item.categoryItem.title);
        }
        else {
            holder.noteLayout.setVisibility(View.GONE);
        }

        holder.indexText.setText(""+(position + 1));

        holder.titleText.setText(Helper.fromHtmlCompat(item.title));
        holder.countText.setText(""+item.count);

        // The timestamp is stored as int seconds; casting to long before multiplying avoids int
        // overflow, which would hit any value above 2,147,483 seconds.
        long timestampMillis = ((long)item.timestamp) * 1000;
        long nowTime = System.currentTimeMillis();

        Date date = new Date(timestampMillis);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);


        Date dateNow = new Date(nowTime);
        Calendar dateNowCal = Calendar.getInstance();
        dateNowCal.setTime(dateNow);

        int yearParam = dateCalendar.get(Calendar.YEAR);
        int monthParam = dateCalendar.get(Calendar.MONTH);
        int dayParam = dateCalendar.get(Calendar.DATE);

        int yearNow = dateNowCal.get(Calendar.YEAR);
        int monthNow = dateNowCal.get(Calendar.MONTH);
        int dayNow = dateNowCal.get(Calendar.DATE);

        String dateShown = "";

        // The same calendar day shows only the time ("HH:mm" or "hh:mm a" per the 24-hour
        // setting); any other day of this year shows "dd MMMM"; other years show "MMMM dd, yyyy".
        // SimpleDateFormat uses the default locale, and the result is lowercased, which affects
        // month names and am/pm.
        if(yearParam == yearNow) {
            if(monthParam == monthNow) {
                if(dayParam == dayNow) {
                    dateShown=  new SimpleDateFormat(AppUtils.is24HourFormat(context)?"HH:mm":"hh:mm a").format(dateCalendar.getTime()).toLowerCase();
                }
                else
                    dateShown =  new SimpleDateFormat("dd MMMM").format(dateCalendar.getTime()).toLowerCase();
            }
            else
                dateShown = new SimpleDateFormat("dd MMMM").format(dateCalendar.getTime()).toLowerCase();
        }
        else
            dateShown = new SimpleDateFormat("MMMM dd, yyyy").format(dateCalendar.getTime()).toLowerCase();



        holder.dateText.setText(dateShown);
        // The flag shows only when two languages are supported: lang 0 loads the first language's
        // country drawable, and any other value loads the second.
        holder.statusIcon.setVisibility(AppUtils.isTwoLanguageSupported(context) ? View.VISIBLE:View.GONE);
        if(AppUtils.isTwoLanguageSupported(context))
            holder.statusIcon.setImageDrawable(item.lang == 0 ? DrawableLoader.load(context, AppUtils.getFirstLanguageCountryCode(context)) :
                            DrawableLoader.load(context, AppUtils.getSecondLanguageCountryCode(context)) );


        // A new listener is made on every bind, so the captured position matches this binding.
        DeleteClickListener popUpListener = new DeleteClickListener(this, item, position);

        holder.container.setOnClickListener(popUpListener);

        // change background color of the selected items in list view
        int count = selectedItems.size();
        // Selection mode is on whenever any id is selected, and then every row shows its check
        // area, not only the selected ones.
        if(count > 0) {
            boolean selected = selectedItems.get(item.id);
            holder.checkArea.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selected);
            // Skips the check animation so recycled rows don't visibly animate into their state.
            holder.checkBox.jumpDrawablesToCurrentState();
            holder.rowBackground.setBackgroundColor(selected ? 335544320 :0);

        }
        else {
            holder.checkBox.setChecked(false);
            holder.checkArea.setVisibility(View.GONE);
            holder.rowBackground.setBackgroundColor(0);
        }

        // This tap does not toggle anything itself; the listener receives the Selection and
        // decides.
        holder.checkArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Selection selectionObj = new Selection();
                selectionObj.item = item;
                selectionObj.checkBox = holder.checkBox;
                selectionObj.rowView = holder.rowBackground;
                listener.onSelectionClick(selectionObj);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {

                Selection selectionObj = new Selection();
                selectionObj.item = item;
                selectionObj.checkBox = holder.checkBox;
                selectionObj.rowView = holder.rowBackground;
                listener.onItemLongPressed(selectionObj);
                // Returning true consumes the long press, so the ordinary click does not also
                // fire.
                return true;
            }
        });


        // Applied after the text is set; it does nothing when this holder already has the current
        // style.
        holder.applyTextStyle(context, textStyle);

        holder.itemView.setLongClickable(true);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The position is read at click time rather than captured, so it stays correct
                // after rows above were removed; RecyclerView returns NO_POSITION (-1) if the row
                // is being laid out or removed.
                listener.onItemOpened(viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutRes.historyItem, parent, false);
        return new EntryViewHolder(view);
    }

}
