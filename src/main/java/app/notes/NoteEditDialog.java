/*
 * Full-screen dialog for adding, editing or deleting a single note. newInstance puts an id in the
 * fragment arguments; onCreate looks that id up and picks UPDATE mode when a note exists or ADD
 * mode when none does, and onCreateDialog then fills the form to match. Save and delete write
 * through the database helper, show a toast, report to the NoteChangeListener set by setListener
 * and log an analytics action before dismissing. The listener is called without a null check, so
 * setListener must run before a save or delete succeeds.
 */
package app.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;

import app.dictionary.BaseScreen;
import app.resources.AppResources;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import analytics.Analytics;

public class NoteEditDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the id and onCreate reads it back.
     */
    public static String ARGUMENT_ID_KEY = "item_key_id";
    AppDatabaseHelper noteRepository;
    EditText textInput;
    Button saveButton;
    Button deleteButton;
    RadioGroup typeGroup;
    RadioButton firstTypeButton;
    RadioButton secondTypeButton;
    BaseScreen host;
    /**
     * Id from the arguments, 0 when there are none; it is looked up as a note id, and in ADD mode
     * it becomes the new note's book id.
     */
    int noteId;
    Note note;
    Mode mode;
    private NoteChangeListener listener;

    public static NoteEditDialog newInstance(final int id) {
        final NoteEditDialog dialog = new NoteEditDialog();
        final Bundle bundle = new Bundle();

        bundle.putInt(ARGUMENT_ID_KEY, id);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Maps the radio group to a type number: 0 when the first button is checked and 1 otherwise,
     * including when no button is checked and the group reports -1.
     */
    private int getSelectedType() {
        return this.firstTypeButton.getId() == this.typeGroup.getCheckedRadioButtonId() ? 0 : 1;
    }

    private void confirmDelete() {
        Helper.showConfirmDialog(StringIds.confirm_delete, 0, this.getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Deletes by id; the dialog closes only after a successful delete and stays open
                // with an error toast otherwise.
                if (NoteEditDialog.this.noteRepository.deleteNote(NoteEditDialog.this.note.getId())) {
                    Toast.makeText(NoteEditDialog.this.getContext(), StringIds.note_deleted, Toast.LENGTH_SHORT).show();
                    NoteEditDialog.this.listener.onNoteDeleted(NoteEditDialog.this.note);

                    Analytics.log(Analytics.AnalyticsScreen.NOTE_MANAGER, Analytics.Action.REMOVE, getContext());

                    NoteEditDialog.this.dismiss();
                } else {
                    Toast.makeText(NoteEditDialog.this.getContext(), StringIds.error_occurred, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void saveNote() {
        // Text is trimmed before this check and before saving, so input of only spaces or newlines
        // shows the field error and writes nothing.
        if (this.textInput.getText().toString().trim().isEmpty()) {
            this.textInput.setError(this.getString(StringIds.note_empty_error));

            return;
        }

        if (mode == Mode.UPDATE) {
            if (this.note == null) return;

            // When the trimmed text and the type both equal the stored note, the dialog just
            // closes with no database write.
            if (this.note.getText().equals(this.textInput.getText().toString().trim()) && this.note.getType() == this.getSelectedType()) {
                this.dismiss();

                return;
            }

            // A fresh Note carries the stored id and book id with the edited text, type and
            // current time in seconds, so the loaded note stays unchanged if the update fails.
            final Note item = new Note();
            item.setId(this.note.getId());
            item.setBookId(this.note.getBookId());
            item.setText(this.textInput.getText().toString().trim());
            item.setType(this.getSelectedType());
            item.setUpdatedAt((int) (System.currentTimeMillis() / 1000L));

            if (this.noteRepository.updateNote(item)) {
                Toast.makeText(this.getContext(), StringIds.note_saved, Toast.LENGTH_SHORT).show();

                this.listener.onNoteUpdated(item);

                Analytics.log(Analytics.AnalyticsScreen.NOTE_MANAGER, Analytics.Action.UPDATE, getContext());

                this.dismiss();
            } else {
                Toast.makeText(this.getContext(), StringIds.error_occurred, Toast.LENGTH_SHORT).show();
            }
        }

        // Checked as its own if rather than an else; the UPDATE path leaves mode unchanged, so an
        // UPDATE call does not fall into this branch.
        if (mode == NoteEditDialog.Mode.ADD) {
            final Note note = new Note();
            note.setBookId(this.noteId);
            note.setText(this.textInput.getText().toString().trim());
            note.setType(this.getSelectedType());
            note.setUpdatedAt((int) (System.currentTimeMillis() / 1000L));

            if (this.noteRepository.insertNote(note)) {
                Toast.makeText(this.getContext(), StringIds.note_saved, Toast.LENGTH_SHORT).show();

                this.listener.onNoteAdded(note);

                Analytics.log(Analytics.AnalyticsScreen.NOTE_MANAGER, Analytics.Action.ADD, getContext());

                this.dismiss();
            } else {
                Toast.makeText(this.getContext(), StringIds.error_occurred, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void dismiss() {
        // Hides the keyboard forced open in onCreateDialog before closing; it needs the activity
        // and textInput, so it must not run before onCreateDialog.
        final InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.textInput.getWindowToken(), 0);

        super.dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // Cancel is matched by its resource id because no field keeps that button; save and delete
        // compare against their stored views' ids.
        if (view.getId() == IdRes.cancel_button) {
            Analytics.log(Analytics.AnalyticsScreen.NOTE_MANAGER, Analytics.Action.CANCEL, getContext());

            this.dismiss();
        } else if (view.getId() == this.saveButton.getId()) {
            this.saveNote();
        } else if (view.getId() == this.deleteButton.getId()) {
            this.confirmDelete();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.noteRepository = AppDatabaseHelper.getInstance(getActivity(), null);

        if (this.getArguments() != null) {
            this.noteId = this.getArguments().getInt(ARGUMENT_ID_KEY);
        }

        // The lookup happens once per creation; a null result means no note has this id, which
        // selects ADD mode.
        this.note = this.noteRepository.getNote(this.noteId);
        this.mode = this.note == null ? Mode.ADD : Mode.UPDATE;

        Analytics.log(Analytics.AnalyticsScreen.NOTE_MANAGER, Analytics.Action.LAUNCH, getContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(LayoutRes.note_edit_dialog, null);
        this.host = (BaseScreen) getActivity();
        this.textInput = view.findViewById(IdRes.note_input);
        this.saveButton = view.findViewById(IdRes.save_button);
        this.deleteButton = view.findViewById(IdRes.delete_button);
        this.typeGroup = view.findViewById(IdRes.type_group);
        this.firstTypeButton = view.findViewById(IdRes.first_type_button);
        this.secondTypeButton = view.findViewById(IdRes.second_type_button);

        view.findViewById(IdRes.cancel_button).setOnClickListener(this);

        this.saveButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);

        final String[] two = this.getResources().getStringArray(AppResources.note_types);

        // Labels come from the note_types array only when it has exactly two entries; otherwise
        // the buttons keep their layout text.
        if (two.length == 2) {
            this.firstTypeButton.setText(two[0]);
            this.secondTypeButton.setText(two[1]);
        }

        if (this.mode == Mode.ADD) {
            // INVISIBLE rather than GONE keeps the delete button's space, so the other views keep
            // their places in ADD mode.
            this.deleteButton.setVisibility(View.INVISIBLE);
        } else if (this.mode == Mode.UPDATE && this.note != null) {
            this.firstTypeButton.setChecked(this.note.getType() == 0);
            this.secondTypeButton.setChecked(this.note.getType() == 1);
            this.textInput.setText(this.note.getText());
            // Puts the cursor after the loaded text so typing appends to it.
            this.textInput.setSelection(this.textInput.getText().length());
        }

        this.textInput.setVisibility(View.VISIBLE);
        this.textInput.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open for the focused input; dismiss hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    public void setListener(final NoteChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks fired only after a successful insert, update or delete; on update the note passed
     * is the new copy, not the loaded one.
     */
    public interface NoteChangeListener {
        void onNoteAdded(final Note note);

        void onNoteUpdated(final Note note);

        void onNoteDeleted(final Note note);
    }

    public enum Mode {
        ADD, UPDATE
    }
}
