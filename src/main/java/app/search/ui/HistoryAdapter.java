/*
 * Binds a mixed list of dictionary items into a RecyclerView and uses each item's type field to
 * pick one of three row layouts: category headers for TYPE_TWO, page references for TYPE_THREE,
 * and the entry layout for every other type. onCreateViewHolder and onBindViewHolder switch on the
 * same type values, so the binder can cast each holder back to the class that was created for that
 * type. Taps, long presses, selection-box taps, favorite and bookmark taps and confirmed deletions
 * are forwarded to the ItemActionListener given at construction. Each callback receives a
 * position, the item, or a SelectedRow that bundles the item with its checkbox and background
 * view. Selection state lives in selectedIds, keyed by item id, and any nonzero selection makes
 * rows bind with visible checkboxes. The list passed in is kept by reference and is changed in
 * place when a page reference is deleted.
 */
package app.search.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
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

import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.dictionary.PageRef;
import graphics.DrawableLoader;
import app.graphics.HighlightSpan;
import app.resources.ColorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import bookmark.ThreadItem;

/**
 * Extends the raw RecyclerView.Adapter type, so every holder arrives as RecyclerView.ViewHolder,
 * and each bind branch casts it to the holder class that onCreateViewHolder built for the same
 * view type.
 */
public class HistoryAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ItemActionListener listener;
    /**
     * This is the caller's list, read by position on every bind; the delete handler removes from
     * it directly, so its size and the notifications sent must stay in step.
     */
    private final List items;
    /**
     * Holds only selected ids: deselecting deletes the key instead of storing false, so size() is
     * the selected count. clearSelection swaps in a fresh array, so callers that kept the old
     * reference from getSelectedIds no longer see updates.
     */
    private SparseBooleanArray selectedIds;
    /**
     * Set by setSearchQuery to the normalized query with runs of spaces collapsed.
     */
    private String searchQuery;
    /**
     * Starts with an empty selection, so all rows bind without checkboxes until the first id is
     * selected.
     */
    public HistoryAdapter(Context context, ItemActionListener listener, List items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.selectedIds = new SparseBooleanArray();
    }

    /**
     * Static accessor used by the anonymous delete handler to reach the context for its
     * confirmation dialog.
     */
    static Context getContext(HistoryAdapter adapter) {
        return adapter.context;
    }

    /**
     * Static accessor through which the delete confirmation removes the item from the shared list.
     */
    static List getItems(HistoryAdapter adapter) {
        return adapter.items;
    }

    /**
     * Static accessor used by anonymous click handlers; it returns whatever listener was passed to
     * the constructor, which the bookmark handler checks against null.
     */
    static ItemActionListener getListener(HistoryAdapter adapter) {
        return adapter.listener;
    }

    /**
     * Wraps the tapped entry, its checkbox and its background view in a SelectedRow and hands it
     * to the listener; selectedIds changes only if the listener passes that row back to
     * toggleSelection.
     */
    private void onSelectionBoxClick(DictItem item, EntryHolder holder, View view) {
        SelectedRow row = new SelectedRow();
        row.item = item;
        row.checkBox = holder.selectionBox;
        row.row = holder.rowBackground;
        this.listener.onSelectionBoxClicked(row);
    }

    /**
     * willAdd is true when favorite is anything but 1 and is passed to the dialog helper; the flag
     * flips and the listener is notified only inside the click callback handed to that dialog.
     */
    private void onFavoriteClick(DictItem item, EntryHolder holder, View view) {

        boolean willAdd = item.favorite != 1;

        Helper.showConfirmDialog(StringIds.confirmMessage,
                0,
                this.context,
                false,
                willAdd,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For the values 0 and 1 this swaps them: 0 becomes |0-1| = 1 and 1
                        // becomes |1-1| = 0.
                        item.favorite = Math.abs(item.favorite - 1);
                        // The icon first collapses horizontally, and the image is swapped in the
                        // shrink's end callback, so the new icon appears only once the old one is
                        // fully squashed.
                        ObjectAnimator shrink = ObjectAnimator.ofFloat(holder.favoriteIcon, "scaleX", 1.0F, 0.0F);
                        shrink.setDuration(150L);
                        shrink.addListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animation) {
                                if (item.favorite == 1) {
                                    holder.favoriteIcon.setImageResource(ColorRes.favoriteOnIcon);
                                } else {
                                    holder.favoriteIcon.setImageResource(ColorRes.favoriteOffIcon);
                                }

                            }
                        });
                        // The icon grows back to full width, dips to 0.9 and settles at 1.0, which
                        // gives a small bounce at the end.
                        ObjectAnimator grow = ObjectAnimator.ofFloat(holder.favoriteIcon, "scaleX", 0.0F, 1.0F, 0.9F, 1.0F);
                        grow.setDuration(450L);
                        grow.setInterpolator(new DecelerateInterpolator(0.5F));
                        AnimatorSet animatorSet = new AnimatorSet();
                        // before() chains the grow after the shrink: 150 ms, then 450 ms, 600 ms
                        // in all.
                        animatorSet.play(shrink).before(grow);
                        animatorSet.start();
                        // The listener is called at once, without waiting for the 600 ms
                        // animation, and the item already holds its new favorite value.
                        HistoryAdapter.this.listener.onFavoriteToggled(item);
                    }
                });
    }

    /**
     * Builds the same SelectedRow as a selection-box tap. Returning true consumes the long press,
     * so the row's click listener does not also fire when the finger lifts.
     */
    private boolean onRowLongClick(DictItem item, EntryHolder holder, View v) {
        SelectedRow row = new SelectedRow();
        row.item = item;
        row.checkBox = holder.selectionBox;
        row.row = holder.rowBackground;
        this.listener.onItemLongClicked(row);
        return true;
    }

    /**
     * Receives the position captured when the row was bound, not a position read at tap time.
     */
    private void onRowClick(int position, View v) {
        this.listener.onItemClicked(position);
    }

    /**
     * Updates the checkbox and background directly on the views in row instead of rebinding. It
     * uses the same two background values that onBindViewHolder applies, so a later rebind shows
     * the same state.
     */
    private void setItemSelected(SelectedRow row, boolean selected) {
        int id = row.item.id;
        if (selected) {
            this.selectedIds.put(id, selected);
            row.checkBox.setChecked(true);
            row.row.setBackgroundColor(335544320);
        } else {
            this.selectedIds.delete(id);
            row.checkBox.setChecked(false);
            row.row.setBackgroundColor(0);
        }

    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The item's own type field serves as the view type, which is why the create and bind paths
     * compare it against the DictItem type constants.
     */
    public int getItemViewType(int position) {
        return ((DictItem) this.items.get(position)).type;
    }

    /**
     * onBindViewHolder treats a nonzero count as the switch into selection mode.
     */
    public int getSelectedCount() {
        return this.selectedIds.size();
    }

    /**
     * Returns the live array, not a copy; changes a caller makes show up on rows at their next
     * bind.
     */
    public SparseBooleanArray getSelectedIds() {
        return this.selectedIds;
    }

    /**
     * Branches on the item's type. Visibility, checkbox and background are set on both sides of
     * each condition, so a recycled holder does not keep an earlier item's state.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final DictItem item = (DictItem) this.items.get(position);
        int viewType = this.getItemViewType(position);
        // Stays empty unless the category is visible or loading; an empty badge skips every badge
        // span below.
        String badge = "";
        if (viewType == DictItem.TYPE_TWO) {
            app.search.ui.HistoryAdapter.HeaderHolder headerHolder = (app.search.ui.HistoryAdapter.HeaderHolder) viewHolder;
            CategoryInfo category = (CategoryInfo) item;
            // Padded with two spaces on each side; for example, selectedCount 3 gives "  (3)  ",
            // which is 7 characters.
            String countLabel = "  (" + category.selectedCount + ")  ";
            // visible takes precedence over loading when both are set, so such a category shows
            // the NEW badge.
            if (category.visible) {
                badge = " NEW ";
            } else if (category.loading) {
                badge = " UPDATED ";
            }

            // A title of the form "parent › child" shows the parent part separately
            int separatorIndex = category.title.indexOf("›");
            String name;
            String fullText;
            // For "Fruits › Apples" the title shows "Apples" plus the count and badge, and
            // badgeText shows "Fruits"; both parts are trimmed.
            if (separatorIndex > -1) {
                name = category.title.substring(separatorIndex + 1).trim();
                fullText = name + countLabel + badge;
                String parentName = category.title.substring(0, separatorIndex).trim();
                headerHolder.badgeText.setVisibility(View.VISIBLE);
                headerHolder.badgeText.setText(parentName);
            } else {
                name = category.title;
                fullText = name + countLabel + badge;
                // Hidden so a recycled header does not keep a parent name from another category.
                headerHolder.badgeText.setVisibility(View.GONE);
            }

            // Span ranges come from the lengths of name and countLabel. Any exception here falls
            // through to a simpler styling instead of failing the bind.
            try {
                SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
                // With name "Apples" (6 characters) and countLabel "  (3)  " (7), the color span
                // and the 0.8 size span cover indices 6 to 13.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")), name.length(), name.length() + countLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(0.8F), name.length(), name.length() + countLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!badge.isEmpty()) {
                    Object highlight;
                    if (category.visible) {
                        // Red for the visible badge; the loading badge uses the yellow below. The highlight span covers the whole
                        // text, and the badge range is passed to it.
                        highlight = new HighlightSpan(headerHolder.titleText, fullText.length() - badge.length(), fullText.length(), Color.RED);
                    } else {
                        highlight = new HighlightSpan(headerHolder.titleText, fullText.length() - badge.length(), fullText.length(), Color.parseColor("#ffd34d"));
                    }

                    // The badge range starts right after the count label. With the example above
                    // and " NEW " (5 characters), bold, half size and white cover indices 13 to
                    // 18, which is the same range passed to HighlightSpan as fullText.length() -
                    // badge.length() to fullText.length().
                    builder.setSpan(new StyleSpan(Typeface.BOLD), name.length() + countLabel.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new RelativeSizeSpan(0.5F), name.length() + countLabel.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // white text for the badge
                    builder.setSpan(new ForegroundColorSpan(Color.WHITE), name.length() + countLabel.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(highlight, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                headerHolder.titleText.setText(builder);
            } catch (Exception e) {
                // Prints the stack trace and records the failure to Crashlytics as a non-fatal
                // exception before trying the fallback.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);

                // The fallback shows the full title with its separator in bold, followed by the
                // styled count; it has no badge and no parent split.
                try {
                    SpannableStringBuilder fallback = new SpannableStringBuilder(category.title + countLabel);
                    fallback.setSpan(new StyleSpan(Typeface.BOLD), 0, category.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fallback.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")), category.title.length(), category.title.length() + countLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fallback.setSpan(new RelativeSizeSpan(0.8F), category.title.length(), category.title.length() + countLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    headerHolder.titleText.setText(fallback);
                } catch (Exception fallbackError) {
                    FirebaseCrashlytics.getInstance().recordException(fallbackError);
                    // If styling fails again, the last resort is the unstyled title and count, so
                    // the header still gets text.
                    headerHolder.titleText.setText(category.title + countLabel);
                }
            }

            // expanded picks a per-category icon, which wins over dirty; dirty picks a fixed icon;
            // otherwise the default icon is used.
            if (category.expanded) {
                headerHolder.iconView.setImageResource(CategoryInfo.getCategoryIcon(category.id, true, this.context));
            } else if (category.dirty) {
                headerHolder.iconView.setImageResource(ColorRes.dirtyIcon);
            } else {
                headerHolder.iconView.setImageResource(ColorRes.defaultIcon);
            }

            headerHolder.itemView.setClickable(true);
            // A tap on the header reports the position captured at bind time.
            headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getListener(HistoryAdapter.this).onItemClicked(position);
                }
            });
        } else if (viewType == DictItem.TYPE_THREE) {
            final PageRef pageRef = (PageRef) item;
            app.search.ui.HistoryAdapter.ItemHolder itemHolder = (app.search.ui.HistoryAdapter.ItemHolder) viewHolder;
            // Badge visibility is written in both directions on every bind, so a recycled page row
            // drops badges from an earlier item.
            itemHolder.editedBadge.setVisibility(pageRef.isEdited ? View.VISIBLE : View.GONE);
            itemHolder.noteBadge.setVisibility(pageRef.hasNote ? View.VISIBLE : View.GONE);
            itemHolder.addedBadge.setVisibility(pageRef.isAdded ? View.VISIBLE : View.GONE);
            // The detail panel is shown only when the item has a category, and hidden otherwise,
            // so a reused holder does not keep a panel from an earlier item.
            if (AppUtils.isCategoryModeEnabled(this.context) && pageRef.categoryItem != null) {
                itemHolder.detailPanel.setVisibility(View.VISIBLE);
                itemHolder.detailText.setText(pageRef.categoryItem.title);
            } else {
                itemHolder.detailPanel.setVisibility(View.GONE);
            }

            // Numbering is 1-based: position 0 shows "1".
            itemHolder.indexText.setText(position + 1 + "");
            // The title may contain HTML markup, which the helper converts to styled text.
            itemHolder.titleText.setText(Helper.fromHtmlCompat(pageRef.title));
            itemHolder.countText.setText(pageRef.count + "");
            // timestamp is stored in seconds; for example, 1,000 becomes 1,000,000 ms. The long
            // literal keeps the multiplication in long arithmetic.
            long timestampMillis = pageRef.timestamp * 1000L;
            long now = System.currentTimeMillis();
            Date itemDate = new Date(timestampMillis);
            Calendar itemCalendar = Calendar.getInstance();
            itemCalendar.setTime(itemDate);
            Date nowDate = new Date(now);
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(nowDate);
            // Comparisons use the device's default time zone; MONTH is 0-based.
            int itemYear = itemCalendar.get(Calendar.YEAR);
            int itemMonth = itemCalendar.get(Calendar.MONTH);
            int itemDay = itemCalendar.get(Calendar.DAY_OF_MONTH);
            int nowYear = nowCalendar.get(Calendar.YEAR);
            int nowMonth = nowCalendar.get(Calendar.MONTH);
            int nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH);
            String dateLabel;
            // Picks the coarsest label that differs. Another year gives month, day and year; the
            // same year but another month or day gives day and month; the same calendar day gives
            // only the time. The patterns use the default locale, and month names and the am/pm
            // marker are lowercased.
            if (itemYear != nowYear) {
                dateLabel = (new SimpleDateFormat("MMMM dd, yyyy")).format(itemCalendar.getTime()).toLowerCase();
            } else if (itemMonth != nowMonth) {
                dateLabel = (new SimpleDateFormat("dd MMMM")).format(itemCalendar.getTime()).toLowerCase();
            } else if (itemDay != nowDay) {
                dateLabel = (new SimpleDateFormat("dd MMMM")).format(itemCalendar.getTime()).toLowerCase();
            } else {
                SimpleDateFormat timeFormat;
                // Follows the 24-hour setting read through AppUtils; for example, 14:05 shows as
                // "14:05" or "02:05 pm".
                if (AppUtils.is24HourFormat(this.context)) {
                    timeFormat = new SimpleDateFormat("HH:mm");
                } else {
                    timeFormat = new SimpleDateFormat("hh:mm a");
                }

                dateLabel = timeFormat.format(itemCalendar.getTime()).toLowerCase();
            }

            itemHolder.dateText.setText(dateLabel);
            // The flag is shown only with two-language support. lang 0 picks the first language's
            // flag, and any other value picks the second.
            itemHolder.flagIcon.setVisibility(AppUtils.isTwoLanguageSupported(this.context) ? View.VISIBLE : View.GONE);
            if (AppUtils.isTwoLanguageSupported(this.context)) {
                ImageView flagView = itemHolder.flagIcon;
                Drawable flagDrawable;
                if (item.lang == 0) {
                    flagDrawable = DrawableLoader.load(this.context, AppUtils.getFirstLanguageCountryCode(this.context));
                } else {
                    flagDrawable = DrawableLoader.load(this.context, AppUtils.getSecondLanguageCountryCode(this.context));
                }
                flagView.setImageDrawable(flagDrawable);
            }

            // A tap on the container asks for confirmation and then deletes by id through the
            // listener; the row is removed only if the returned count is above 0.
            itemHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Helper.showConfirmDialog(StringIds.confirmMessage, 0, HistoryAdapter.getContext(HistoryAdapter.this), false, false, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            long deleted = getListener(HistoryAdapter.this).deleteItem(pageRef.id, true);
                            if (deleted > 0L) {
                                // The position is read from the holder at confirm time rather than
                                // taken from the bind, since rows above it may have moved since
                                // binding.
                                int removedPosition = viewHolder.getAdapterPosition();
                                // Removes by object, not by index, from the list shared with the
                                // caller.
                                getItems(HistoryAdapter.this).remove(item);
                                HistoryAdapter.this.notifyItemRemoved(removedPosition);
                                // Rebinds every row after the removed one so their 1-based numbers
                                // shift down. For example, removing position 2 of 10 leaves 9
                                // items and refreshes positions 2 to 8 (a count of 7).
                                HistoryAdapter.this.notifyItemRangeChanged(removedPosition, HistoryAdapter.this.getItemCount() - removedPosition);
                                // Reports the new item count after the list has shrunk.
                                getListener(HistoryAdapter.this).onItemsChanged(HistoryAdapter.this.getItemCount());
                            }

                        }
                    });
                }
            });

            // Any selected id puts page rows into selection mode, which shows the checkbox even on
            // unselected rows.
            if (this.selectedIds.size() > 0) {
                boolean selected = this.selectedIds.get(pageRef.id);
                itemHolder.selectionContainer.setVisibility(View.VISIBLE);
                itemHolder.selectionBox.setChecked(selected);
                // Skips the checkbox transition so a recycled row shows its state at once instead
                // of animating from its old one.
                itemHolder.selectionBox.jumpDrawablesToCurrentState();
                itemHolder.rowBackground.setBackgroundColor(selected ? 335544320 : 0);
            } else {
                itemHolder.selectionBox.setChecked(false);
                itemHolder.selectionContainer.setVisibility(View.GONE);
                itemHolder.rowBackground.setBackgroundColor(0);
            }

            itemHolder.itemView.setLongClickable(true);
            itemHolder.itemView.setClickable(true);
            // Unlike entry rows, this handler reads the adapter position at tap time.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getListener(HistoryAdapter.this).onItemClicked(viewHolder.getAdapterPosition());
                }
            });
        } else {
            final app.search.ui.HistoryAdapter.EntryHolder entryHolder = (app.search.ui.HistoryAdapter.EntryHolder) viewHolder;
            entryHolder.editedBadge.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);
            entryHolder.noteBadge.setVisibility(item.hasNote ? View.VISIBLE : View.GONE);
            entryHolder.addedBadge.setVisibility(item.isAdded ? View.VISIBLE : View.GONE);
            if (AppUtils.isCategoryModeEnabled(this.context) && item.categoryItem != null) {
                entryHolder.detailPanel.setVisibility(View.VISIBLE);
                entryHolder.detailText.setText(item.categoryItem.title);
            } else {
                entryHolder.detailPanel.setVisibility(View.GONE);
            }

            entryHolder.indexText.setText(position + 1 + "");
            // Uses the platform Html.fromHtml directly, while page rows go through the helper.
            entryHolder.titleText.setText(Html.fromHtml(item.title));
            List bookmarks;
            // isPageVisible with 5 gates the bookmark icon; when it returns false the icon is
            // hidden and bookmarkCount is left as it was.
            if (!AppUtils.isPageVisible(this.context, 5)) {
                entryHolder.bookmarkIcon.setVisibility(View.GONE);
            } else {
                bookmarks = item.bookmarkList;
                // A single bookmark tints the icon with its color; several bookmarks tint it with
                // the last one in the list, so colors A, B, C give C.
                if (bookmarks != null && bookmarks.size() > 0) {
                    if (item.bookmarkList.size() == 1) {
                        entryHolder.bookmarkIcon.setImageResource(ColorRes.bookmarkIcon);
                        entryHolder.bookmarkIcon.setColorFilter(((ThreadItem) item.bookmarkList.get(0)).color);
                    } else if (item.bookmarkList.size() > 1) {
                        entryHolder.bookmarkIcon.setImageResource(ColorRes.bookmarkIcon);
                        entryHolder.bookmarkIcon.setColorFilter(((ThreadItem) item.bookmarkList.get(item.bookmarkList.size() - 1)).color);
                    }

                    // bookmarkCount records what the recycled holder last showed, so the empty icon
                    // is reset only when the holder had shown bookmarks before. A holder that
                    // starts at 0 keeps its layout's default icon.
                    entryHolder.bookmarkCount = item.bookmarkList.size();
                    entryHolder.bookmarkIcon.setAlpha(1.0F);
                } else if (entryHolder.bookmarkCount != 0) {
                    entryHolder.bookmarkIcon.setImageResource(ColorRes.bookmarkEmptyIcon);
                    entryHolder.bookmarkIcon.clearColorFilter();
                    entryHolder.bookmarkCount = 0;
                }
            }

            // isPageVisible with 3 gates the favorite icon; when it is shown, only favorite == 1
            // selects the "on" image.
            if (!AppUtils.isPageVisible(this.context, 3)) {
                // Setting the width to 1 pixel keeps the view in the layout but leaves it with
                // almost no width.
                entryHolder.favoriteIcon.setVisibility(View.INVISIBLE);
                entryHolder.favoriteIcon.getLayoutParams().width = 1;
            } else if (item.favorite == 1) {
                entryHolder.favoriteIcon.setImageResource(ColorRes.favoriteOnIcon);
            } else {
                entryHolder.favoriteIcon.setImageResource(ColorRes.favoriteOffIcon);
            }

            // Only TYPE_NONE entries join selection mode; every other entry type is bound with its
            // checkbox hidden and unchecked.
            if (item.type == DictItem.TYPE_NONE && this.selectedIds.size() > 0) {
                boolean selected = this.selectedIds.get(item.id);
                entryHolder.selectionContainer.setVisibility(View.VISIBLE);
                entryHolder.selectionBox.setChecked(selected);
                entryHolder.selectionBox.jumpDrawablesToCurrentState();
                int background = 335544320;
                if (!selected) {
                    background = 0;
                }

                entryHolder.rowBackground.setBackgroundColor(background);
            } else {
                entryHolder.selectionBox.setChecked(false);
                entryHolder.selectionContainer.setVisibility(View.GONE);
                entryHolder.rowBackground.setBackgroundColor(0);
            }

            // The selection box listener is set for every entry type, though the box is visible
            // only for TYPE_NONE entries in selection mode.
            entryHolder.selectionContainer.setOnClickListener((v) -> onSelectionBoxClick(item, entryHolder, v));
            // TYPE_ONE entries get a shake animation on the favorite icon instead of the
            // confirm-and-toggle flow.
            View.OnClickListener favoriteListener = (v) -> onFavoriteClick(item, entryHolder, v);
            View.OnClickListener favoriteShake = new View.OnClickListener() {
                public void onClick(View v) {
                    // Scale keyframes 1.0, 1.3, 0.8, 1.1, 0.9, 1.0 over 650 ms give a damped
                    // wobble that ends at normal size.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(entryHolder.favoriteIcon, "scaleX", new float[]{1.0F, 1.3F, 0.8F, 1.1F, 0.9F, 1.0F});
                    animator.setDuration(650L);
                    animator.setInterpolator(new DecelerateInterpolator(0.5F));
                    animator.start();
                }
            };
            ImageView favoriteIcon = entryHolder.favoriteIcon;
            if (item.type == DictItem.TYPE_ONE) {
                favoriteListener = favoriteShake;
            }

            favoriteIcon.setOnClickListener(favoriteListener);
            View.OnClickListener bookmarkShake = new View.OnClickListener() {
                public void onClick(View v) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(entryHolder.bookmarkIcon, "scaleX", new float[]{1.0F, 1.3F, 0.8F, 1.1F, 0.9F, 1.0F});
                    animator.setDuration(650L);
                    animator.setInterpolator(new DecelerateInterpolator(0.5F));
                    animator.start();
                }
            };
            View.OnClickListener bookmarkListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Forwards the item to onBookmarkClicked only when both the listener and the
                    // item are non-null.
                    if (getListener(HistoryAdapter.this) != null && item != null) {
                        getListener(HistoryAdapter.this).onBookmarkClicked(item);
                    }

                }
            };
            ImageView bookmarkIcon = entryHolder.bookmarkIcon;
            // The roles are the reverse for the bookmark icon: TYPE_ONE entries shake, and all
            // other entries report the tap through onBookmarkClicked.
            if (item.type != DictItem.TYPE_ONE) {
                bookmarkShake = bookmarkListener;
            }

            bookmarkIcon.setOnClickListener(bookmarkShake);
            // Entry rows show a flag only with two-language support and a primary language value
            // of 2, and never for TYPE_ONE entries.
            if (AppUtils.isTwoLanguageSupported(this.context) && item.type != DictItem.TYPE_ONE) {
                if (AppUtils.getPrimaryLanguage(this.context) == 2) {
                    entryHolder.flagIcon.setVisibility(View.VISIBLE);
                    int lang = item.lang;

                    try {
                        // Only lang 0 and 1 set a drawable, and exceptions from loading it are
                        // ignored so the rest of the bind still runs.
                        if (lang == 0) {
                            entryHolder.flagIcon.setImageDrawable(DrawableLoader.load(this.context, AppUtils.getFirstLanguageCountryCode(this.context)));
                        } else if (lang == 1) {
                            entryHolder.flagIcon.setImageDrawable(DrawableLoader.load(this.context, AppUtils.getSecondLanguageCountryCode(this.context)));
                        }
                    } catch (Exception ignored) {

                    }
                } else {
                    entryHolder.flagIcon.setVisibility(View.GONE);
                }
            } else {
                entryHolder.flagIcon.setVisibility(View.GONE);
            }

            // A long press goes through onRowLongClick, which consumes it; a plain tap reports the
            // position captured at bind time.
            entryHolder.itemView.setOnLongClickListener((v) -> onRowLongClick(item, entryHolder, v));
            entryHolder.itemView.setLongClickable(true);
            entryHolder.itemView.setClickable(true);
            entryHolder.itemView.setOnClickListener((v) -> onRowClick(position, v));
        }

    }

    /**
     * Inflates with attachToRoot false, since RecyclerView attaches the row itself. Types other
     * than TYPE_TWO and TYPE_THREE, TYPE_NONE and TYPE_ONE included, get the entry layout.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == DictItem.TYPE_TWO) {
            View view = LayoutInflater.from(this.context).inflate(LayoutRes.headerLayoutId, parent, false);
            return new HeaderHolder(view);
        } else if (viewType == DictItem.TYPE_THREE) {
            View view = LayoutInflater.from(this.context).inflate(LayoutRes.itemLayoutId, parent, false);
            return new ItemHolder(view);
        } else {
            View view = LayoutInflater.from(this.context).inflate(LayoutRes.entryLayoutId, parent, false);
            return new EntryHolder(view);
        }
    }

    /**
     * Replaces the array rather than clearing it, then rebinds all rows, so each row hides its
     * checkbox and resets its background.
     */
    public void clearSelection() {
        this.selectedIds = new SparseBooleanArray();
        this.notifyDataSetChanged();
    }

    /**
     * Normalizes the query through the helper and then collapses each run of spaces into one; for
     * example, "a   b" becomes "a b".
     */
    public void setSearchQuery(String query) {
        this.searchQuery = Helper.normalizeForSearch(query, this.context).replaceAll(" +", " ");
    }

    /**
     * Reads the current state for the row's item id (false when the id is absent) and flips it.
     * The SelectedRow from onSelectionBoxClicked or onItemLongClicked supplies both the id and the
     * views to repaint.
     */
    public void toggleSelection(SelectedRow row) {
        int id = row.item.id;
        boolean selected = this.selectedIds.get(id);
        this.setItemSelected(row, !selected);
    }

    /**
     * Looks up each child view of an entry row once when the row is inflated, so binding does not
     * search the view tree again.
     */
    public static class EntryHolder extends RecyclerView.ViewHolder {
        int bookmarkCount;
        View rowBackground;
        TextView titleText;
        ImageView bookmarkIcon;
        ImageView favoriteIcon;
        TextView indexText;
        ImageView flagIcon;
        ImageView noteBadge;
        ImageView editedBadge;
        ImageView addedBadge;
        CheckBox selectionBox;
        View selectionContainer;
        View detailPanel;
        ImageView secondaryIcon;
        TextView detailText;

        public EntryHolder(View itemView) {
            super(itemView);
            this.rowBackground = itemView.findViewById(IdRes.rowBackgroundId);
            this.titleText = itemView.findViewById(IdRes.titleId);
            this.bookmarkIcon = itemView.findViewById(IdRes.colorIconId);
            this.favoriteIcon = itemView.findViewById(IdRes.scaleIconId);
            this.indexText = itemView.findViewById(IdRes.indexId);
            this.flagIcon = itemView.findViewById(IdRes.entryFlagIconId);
            this.noteBadge = itemView.findViewById(IdRes.badgeOneId);
            this.editedBadge = itemView.findViewById(IdRes.badgeTwoId);
            this.addedBadge = itemView.findViewById(IdRes.badgeThreeId);
            this.selectionBox = itemView.findViewById(IdRes.selectionBoxId);
            this.selectionContainer = itemView.findViewById(IdRes.selectionContainerId);
            this.detailPanel = itemView.findViewById(IdRes.detailPanelId);
            this.secondaryIcon = itemView.findViewById(IdRes.secondaryIconId);
            this.detailText = itemView.findViewById(IdRes.detailTextId);
        }
    }

    /**
     * Views for page-reference rows, including the count and date texts that entry rows do not
     * have.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        ImageView leadingIcon;
        LinearLayout containerLayout;
        TextView indexText;
        View rowBackground;
        ImageView flagIcon;
        ImageView noteBadge;
        ImageView editedBadge;
        ImageView addedBadge;
        CheckBox selectionBox;
        View selectionContainer;
        View detailPanel;
        ImageView secondaryIcon;
        TextView detailText;
        ImageView overlayIcon;
        TextView countText;
        TextView dateText;
        int bookmarkCount = -1;

        public ItemHolder(View itemView) {
            super(itemView);
            this.titleText = itemView.findViewById(IdRes.titleId);
            this.leadingIcon = itemView.findViewById(IdRes.leadingIconId);
            this.containerLayout = itemView.findViewById(IdRes.containerLayoutId);
            this.indexText = itemView.findViewById(IdRes.indexId);
            this.rowBackground = itemView.findViewById(IdRes.rowBackgroundId);
            this.flagIcon = itemView.findViewById(IdRes.flagIconId);
            this.noteBadge = itemView.findViewById(IdRes.badgeOneId);
            this.editedBadge = itemView.findViewById(IdRes.badgeTwoId);
            this.addedBadge = itemView.findViewById(IdRes.badgeThreeId);
            this.detailPanel = itemView.findViewById(IdRes.detailPanelId);
            this.secondaryIcon = itemView.findViewById(IdRes.secondaryIconId);
            this.detailText = itemView.findViewById(IdRes.detailTextId);
            this.selectionBox = itemView.findViewById(IdRes.selectionBoxId);
            this.selectionContainer = itemView.findViewById(IdRes.selectionContainerId);
            this.overlayIcon = itemView.findViewById(IdRes.overlayIconId);
            this.countText = itemView.findViewById(IdRes.countTextId);
            this.dateText = itemView.findViewById(IdRes.dateTextId);
        }
    }

    /**
     * Views of the category header: the styled title, the parent-name badge and the state icon.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView badgeText;
        ImageView iconView;

        public HeaderHolder(View itemView) {
            super(itemView);
            this.titleText = itemView.findViewById(IdRes.headerTitleId);
            this.badgeText = itemView.findViewById(IdRes.headerBadgeId);
            this.iconView = itemView.findViewById(IdRes.headerIconId);
        }
    }

    /**
     * Callbacks through which the adapter reports user actions. Apart from favorite toggles,
     * selection state and page deletion, it leaves all data changes to these callbacks.
     */
    public interface ItemActionListener {
        /**
         * Page rows call this with true; the returned value is treated as success only when it is
         * above 0.
         */
        long deleteItem(int id, boolean updateSelection);

        void onSelectionBoxClicked(SelectedRow selectedRow);

        /**
         * Receives the item count after a page reference has been removed.
         */
        void onItemsChanged(int count);

        void onItemLongClicked(SelectedRow selectedRow);

        /**
         * Header and entry rows pass the position captured at bind time, while page rows pass the
         * adapter position read at tap time.
         */
        void onItemClicked(int position);

        /**
         * Called right after the item's favorite value has flipped.
         */
        void onFavoriteToggled(DictItem item);

        void onBookmarkClicked(DictItem item);
    }

    /**
     * Bundles an entry with the checkbox and background view it was bound to, so toggleSelection
     * can repaint that row without a rebind; as an inner class, each instance also keeps a
     * reference to its adapter.
     */
    public class SelectedRow {
        public DictItem item;
        public CheckBox checkBox;
        public View row;
    }
}
