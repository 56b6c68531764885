/*
 * Builds an alert dialog for creating a bookmark (mode 0) or changing the title and color of one
 * (mode 1), with a color swatch that opens the library picker. The chosen color lives in a static
 * field shared by show, the picker listener and the confirm handler, and every call to show resets
 * it. The positive button's handler is attached once the dialog is shown, so a blank title or a
 * failed write keeps the dialog open. A successful insert or update is reported to the host
 * BaseScreen as a history command.
 */
package bookmark;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.dictionary.BaseScreen;
import app.dictionary.HistoryCommands;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public abstract class BookmarkDialog {
    /**
     * Current selected color for dialog
     */
    private static int selectedColor;

    /**
     * Package access lets the static nested confirm listener and the anonymous picker listener
     * read and write the same color.
     */
    static int getColor() {
        return selectedColor;
    }

    static void setColor(int color) {
        selectedColor = color;
    }

    /**
     * Shows dialog to add or edit a bookmark
     *
     * @param activity Context
     * @param mode     0 to add, 1 to edit
     */
    public static void show(Activity activity, int mode, ThreadItem editItem) {
        // The activity has to implement BaseScreen, since the cast fails otherwise; the same
        // object later receives the history commands.
        BaseScreen listener = (BaseScreen) activity;
        AppDatabaseHelper repository = AppDatabaseHelper.getInstance(activity, null);
        // Each dialog starts with a random palette color, which is replaced by the bookmark's own
        // color when editing.
        selectedColor = AddBookmarkFragment.randomColor();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        View view = activity.getLayoutInflater().inflate(LayoutRes.bookmarkEditDialog, null);

        builder.setView(view);

        ImageView colorPreview = view.findViewById(IdRes.colorPreview);
        EditText titleInput = view.findViewById(IdRes.titleInput);

        // The title and color are filled in only when editing and an item is given; otherwise the
        // form starts empty.
        if (mode == 1 && editItem != null) {
            titleInput.setText(editItem.title);
            selectedColor = editItem.color;
        }

        colorPreview.setColorFilter(selectedColor);

        colorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Seeded with the color currently held, so reopening the picker continues from
                    // the last pick.
                    ColorPickerDialog pickerDialog = ColorPickerDialog.newBuilder()
                            .setShowAlphaSlider(false)
                            .setColor(BookmarkDialog.getColor())
                            .create();

                    pickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onColorSelected(int dialogId, int color) {
                            BookmarkDialog.setColor(color);
                            colorPreview.setColorFilter(BookmarkDialog.getColor());
                        }

                        @Override
                        public void onDialogDismissed(int dialogId) {

                        }
                    });
                    // Shown through the host's support fragment manager; any failure here is
                    // recorded to Crashlytics instead of being thrown.
                    pickerDialog.show(((BaseScreen) activity).getSupportFragmentManager(), "color-picker-dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setTitle(StringIds.bookmarkDialogTitle);
        // Registered with a null listener only to get a labelled button; the real handler replaces
        // the button's click listener in onShow.
        dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                activity.getString(mode == 0 ? StringIds.addLabel : StringIds.saveLabel),
                (DialogInterface.OnClickListener) null);

        // The positive button exists only once the dialog is shown, which is why the handler is
        // attached from OnShow.
        dialog.setOnShowListener(
                new DialogShowListener(dialog, titleInput, activity, mode, repository, listener, editItem)
        );

        dialog.show();
    }

    static class DialogShowListener implements DialogInterface.OnShowListener {

        final AlertDialog alertDialog;
        final EditText titleInput;
        final Activity activity;
        final int mode;
        final AppDatabaseHelper repository;
        final ThreadItem item;
        final BaseScreen screen;

        DialogShowListener(AlertDialog alertDialog, EditText titleInput, Activity activity, int mode, AppDatabaseHelper repository, BaseScreen screen, ThreadItem item) {
            this.alertDialog = alertDialog;
            this.titleInput = titleInput;
            this.activity = activity;
            this.mode = mode;
            this.repository = repository;
            this.screen = screen;
            this.item = item;
        }

        @Override
        public void onShow(final DialogInterface dialog) {
            // Replacing the button's own click listener stops the automatic dismissal, so the
            // handler decides when the dialog closes.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new DialogConfirmClickListener(this, dialog));
        }

        static class DialogConfirmClickListener implements View.OnClickListener {

            final DialogShowListener owner;
            final DialogInterface dialog;

            DialogConfirmClickListener(DialogShowListener owner, DialogInterface dialog) {
                this.owner = owner;
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                // A blank title marks the field with an error and leaves the dialog open.
                if (owner.titleInput.getText().toString().trim().isEmpty()) {
                    owner.titleInput.setError(owner.activity.getString(StringIds.emptyTitleError));
                    return;
                }

                if (owner.mode == 0) {
                    ThreadItem item = new ThreadItem();
                    item.title = owner.titleInput.getText().toString().trim();
                    item.color = getColor();
                    // A new bookmark starts with a count of zero, and its creation and update
                    // times are both set to the current epoch seconds.
                    item.count = 0;
                    item.createdAt = (int) (System.currentTimeMillis() / 1000);
                    item.updatedAt = (int) (System.currentTimeMillis() / 1000);

                    int id = (int) owner.repository.addBookmark(item);
                    // A negative id means the insert failed; nothing is reported and the dialog
                    // stays open.
                    if (id < 0) return;
                    item.id = id;
                    if (owner.screen != null)
                        owner.screen.onAttachedTo(new HistoryCommands.AddBookmarkCommand(6, item));
                    dialog.dismiss();
                } else if (owner.mode == 1) {
                    // Closes without writing when the raw title text and the color both match the
                    // stored bookmark.
                    if (owner.titleInput.getText().toString().equals(owner.item.title) && owner.item.color == getColor()) {
                        dialog.dismiss();
                        return;
                    }
                    // Builds a fresh item that keeps the original id and creation time, with a
                    // trimmed title, the chosen color and a new update time.
                    ThreadItem item = new ThreadItem();
                    item.id = owner.item.id;
                    item.title = owner.titleInput.getText().toString().trim();
                    item.color = getColor();
                    item.createdAt = owner.item.createdAt;
                    item.updatedAt = (int) (System.currentTimeMillis() / 1000);
                    // Only an update that changed at least one row is reported and closes the
                    // dialog; otherwise the dialog stays open.
                    if (owner.repository.updateBookmark(item) > 0) {
                        if (owner.screen != null)
                            owner.screen.onAttachedTo(new HistoryCommands.UpdateBookmarkCommand(6, item));
                        dialog.dismiss();
                    }
                }
            }
        }
    }
}
