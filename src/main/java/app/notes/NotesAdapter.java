/*
 * RecyclerView adapter that shows notes as rows with an index, text, tag title, relative date,
 * flag icon and an optional selection checkbox. It keeps the list it was given, not a copy made
 * here, plus a separate list of Selection objects. Selection changes happen through
 * toggleSelection and clearSelection, while row clicks, long clicks and checkbox taps are only
 * forwarded to the Listener. Deleting goes through NoteClickListener and ConfirmDeleteListener,
 * which reach the private fields through the static getters.
 */
package app.notes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.resources.IdRes;
import app.resources.LayoutRes;

import graphics.DrawableLoader;

public class NotesAdapter extends RecyclerView.Adapter {
    private final Listener listener;
    private final Context context;
    /**
     * The same list object passed to the constructor; ConfirmDeleteListener removes from it
     * directly, so the caller's list changes too.
     */
    private final List notes;
    /**
     * Text appearance resource last read from settings; each holder applies it only when it
     * differs from the one that holder last applied.
     */
    private int textAppearance;
    /**
     * Selection entries compared by note id; while it is non-empty, every bound row shows its
     * checkbox.
     */
    private List selectedNotes;

    public NotesAdapter(final Context context, final Listener listener, final List notes) {
        this.context = context;
        this.listener = listener;
        this.notes = notes;
        this.selectedNotes = new ArrayList();
        this.textAppearance = AppUtils.getTextAppearance(this.context);
    }

    static Context getContext(final NotesAdapter adapter) {
        return adapter.context;
    }

    static Listener getListener(final NotesAdapter adapter) {
        return adapter.listener;
    }

    static List getNotes(final NotesAdapter adapter) {
        return adapter.notes;
    }

    /**
     * Adds or removes the selection and updates the checkbox and overlay views the Selection
     * carries without rebinding; those views must be set, as they are for selections built in
     * onBindViewHolder.
     */
    private void setSelected(final Selection note, boolean selected) {
        if (selected) {
            this.selectedNotes.add(note);
            note.checkBox.setChecked(true);
            note.overlay.setBackgroundColor(0x14000000);
        } else {
            this.selectedNotes.remove(note);
            note.checkBox.setChecked(false);
            note.overlay.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return this.notes.size();
    }

    public int getSelectedCount() {
        return this.selectedNotes.size();
    }

    public List getSelectedNotes() {
        return this.selectedNotes;
    }

    public void clearSelection() {
        // A new list replaces the old one, so a list obtained earlier from getSelectedNotes keeps
        // its entries; the full rebind then hides every checkbox.
        this.selectedNotes = new ArrayList();

        this.notifyDataSetChanged();
    }

    public void toggleSelection(final Selection note) {
        // contains matches by note id, so a Selection built fresh for an already selected note
        // removes the stored one.
        setSelected(note, !this.selectedNotes.contains(note));
    }

    public void refreshTextAppearance() {
        // Only rereads the value; rows pick it up the next time they are bound.
        this.textAppearance = AppUtils.getTextAppearance(this.context);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
        final Note item = (Note) this.notes.get(position);
        NoteViewHolder holder = (NoteViewHolder) h;

        holder.visibilityIcon.setVisibility(item.tag.isEdited ? View.VISIBLE : View.GONE);
        holder.lockIcon.setVisibility(item.tag.isAdded ? View.VISIBLE : View.GONE);

        // The else branch hides extraView, so a recycled holder does not show the text of a note
        // bound before.
        if (AppUtils.isCategoryModeEnabled(context) && item.tag.categoryItem != null) {
            holder.extraView.setVisibility(View.VISIBLE);
            holder.extraText.setText(item.tag.categoryItem.title);
        } else {
            holder.extraView.setVisibility(View.GONE);
        }

        // Index text is the position plus one, so the first row shows 1.
        holder.indexText.setText(String.valueOf(position + 1));

        holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
        holder.titleText.setMaxLines(2);

        String note = item.getText();
        // Newlines become spaces so the two-line title shows running text instead of breaking
        // early.
        note = note.replace("\n", " ");
        holder.titleText.setText(note);

        holder.bodyText.setEllipsize(TextUtils.TruncateAt.END);
        holder.bodyText.setMaxLines(2);
        holder.bodyText.setText(Helper.fromHtmlCompat(item.tag.title));

        // Stored times are seconds; the long literal makes the multiply happen in long, so 1,000
        // seconds becomes 1,000,000 milliseconds without int overflow.
        final long createdAt = item.getCreatedAt() * 1000L;
        final long today = System.currentTimeMillis();
        final Date date = new Date(createdAt);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final Date nowDate = new Date(today);
        final Calendar now = Calendar.getInstance();
        now.setTime(nowDate);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int todayYear = now.get(Calendar.YEAR);
        final int todayMonth = now.get(Calendar.MONTH);
        final int todayDay = now.get(Calendar.DAY_OF_MONTH);
        String finalDate = "";

        // Other years show month, day and year, other days of this year show day and month, and
        // today shows only the time in the 24-hour or am/pm pattern chosen by
        // AppUtils.is24HourFormat. The month and day branches use the same pattern, so a note from
        // yesterday and one from last month are shown in the same form.
        if (year != todayYear) {
            finalDate = new SimpleDateFormat("MMMM dd, yyyy").format(calendar.getTime()).toLowerCase();
        } else {
            if (month != todayMonth) {
                finalDate = new SimpleDateFormat("dd MMMM").format(calendar.getTime()).toLowerCase();
            } else {
                if (day != todayDay) {
                    finalDate = new SimpleDateFormat("dd MMMM").format(calendar.getTime()).toLowerCase();
                } else {
                    finalDate = new SimpleDateFormat(AppUtils.is24HourFormat(this.context) ? "HH:mm" : "hh:mm a").format(calendar.getTime()).toLowerCase();
                }
            }
        }

        holder.dateText.setText(finalDate);
        // Flag icons appear only in two-language mode; tag color 0 loads the first language's
        // drawable and any other value the second.
        holder.typeIcon.setVisibility(AppUtils.isTwoLanguageSupported(this.context) ? View.VISIBLE : View.GONE);

        if (AppUtils.isTwoLanguageSupported(this.context)) {
            holder.typeIcon.setImageDrawable(item.getTagColor() == 0 ? DrawableLoader.load(this.context, AppUtils.getFirstLanguageCountryCode(this.context)) : DrawableLoader.load(this.context, AppUtils.getSecondLanguageCountryCode(this.context)));
        }

        // The listener captures this position at bind time, and ConfirmDeleteListener uses it for
        // the removal notices.
        final NoteClickListener clickListener = new NoteClickListener(this, item, position);
        holder.itemLayout.setOnClickListener(clickListener);

        // Any selection puts every row in selection mode: the checkbox shows and is set from a
        // lookup by id, with a throwaway Selection as the key.
        if (this.selectedNotes.size() > 0) {
            final boolean isSelected = this.selectedNotes.contains(new Selection(item.getId(), null));

            holder.checkBoxContainer.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isSelected);
            // Skips the check animation so a rebound row shows its state at once.
            holder.checkBox.jumpDrawablesToCurrentState();
            holder.selectionOverlay.setBackgroundColor(isSelected ? 0x14000000 : Color.TRANSPARENT);
        } else {
            // Reset so a recycled holder does not keep a check or tint from its earlier row.
            holder.checkBox.setChecked(false);
            holder.checkBoxContainer.setVisibility(View.GONE);
            holder.selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.checkBoxContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Each tap builds a new Selection holding this holder's checkbox and overlay, so
                // toggleSelection can update them in place without a rebind.
                final Selection selection = new Selection(item.getId(), item);
                selection.checkBox = holder.checkBox;
                selection.overlay = holder.selectionOverlay;

                listener.onCheckChanged(selection);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final Selection selection = new Selection(item.getId(), item);
                selection.checkBox = holder.checkBox;
                selection.overlay = holder.selectionOverlay;

                listener.onItemLongClick(selection);

                // Returning true consumes the long press, so the click listener set below does not
                // also fire.
                return true;
            }
        });

        holder.applyTextAppearance(this.context, this.textAppearance);
        holder.itemView.setLongClickable(true);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads the position at click time rather than using the position captured at bind
                // time.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new NoteViewHolder(LayoutInflater.from(this.context).inflate(LayoutRes.note_list_item, parent, false));
    }

    /**
     * Finds the row views once when the holder is made, so binding only sets values.
     */
    private static class NoteViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        CheckBox checkBox;
        View checkBoxContainer;
        TextView dateText;
        ImageView thumbnailView;
        TextView indexText;
        ImageView typeIcon;
        ImageView visibilityIcon;
        ImageView lockIcon;
        View extraView;
        ImageView extraIcon;
        TextView extraText;
        TextView bodyText;
        LinearLayout itemLayout;
        View selectionOverlay;
        /**
         * Appearance resource last applied by this holder, -1 until the first apply.
         */
        int textAppearanceId = -1;

        public NoteViewHolder(View v) {
            super(v);

            this.titleText = itemView.findViewById(IdRes.title_text);
            this.bodyText = itemView.findViewById(IdRes.body_text);
            this.thumbnailView = itemView.findViewById(IdRes.thumbnail);
            this.itemLayout = itemView.findViewById(IdRes.item_layout);
            this.indexText = itemView.findViewById(IdRes.index_text);
            this.selectionOverlay = itemView.findViewById(IdRes.selection_overlay);
            this.typeIcon = itemView.findViewById(IdRes.type_icon);
            this.visibilityIcon = itemView.findViewById(IdRes.visibility_icon);
            this.lockIcon = itemView.findViewById(IdRes.lock_icon);
            this.extraView = itemView.findViewById(IdRes.extra_view);
            this.extraIcon = itemView.findViewById(IdRes.extra_icon);
            this.extraText = itemView.findViewById(IdRes.extra_text);
            this.checkBox = itemView.findViewById(IdRes.check_box);
            this.checkBoxContainer = itemView.findViewById(IdRes.check_box_container);
            this.dateText = itemView.findViewById(IdRes.date_text);
        }

        public void applyTextAppearance(final Context context, final int textAppearance) {
            // Skips the work when this holder already has this appearance. setTextAppearance also
            // replaces the typeface and colors, so both are saved first and put back after, and
            // only the rest of the style takes effect.
            if (this.textAppearanceId != textAppearance) {
                Typeface typeface = null;

                try {
                    typeface = this.titleText.getTypeface();
                } catch (Exception e) {
                    // A failed typeface read is recorded and the appearance is still applied,
                    // leaving the typeface the appearance sets.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                final ColorStateList textColors = this.titleText.getTextColors();

                this.titleText.setTextAppearance(textAppearance);
                this.titleText.setTextColor(textColors);

                if (typeface != null) {
                    this.titleText.setTypeface(typeface);
                }

                this.textAppearanceId = textAppearance;
            }
        }
    }

    public interface Listener {
        boolean deleteNote(final Note note, final boolean shouldRevert);

        void onItemClick(final int position);

        void onItemLongClick(final Selection selection);

        void onItemCountChanged(final int count);

        void onCheckChanged(final Selection selection);
    }

    /**
     * Pairs a note id with the views of the row it was picked in; equality and hash use only the
     * id, which lets lookups use a Selection with a null note and no views.
     */
    public static class Selection {
        public int noteId;
        public CheckBox checkBox;
        public View overlay;
        public Note note;

        public Selection(final int noteId, final Note note) {
            this.noteId = noteId;
            this.note = note;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || this.getClass() != o.getClass()) return false;
            final Selection selection = (Selection) o;
            return this.noteId == selection.noteId;
        }

        @Override
        public int hashCode() {
            return this.noteId;
        }
    }
}
