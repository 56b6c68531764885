/*
 * Click handler for a row's item layout: it remembers the note, adapter and bound position, and
 * shows a delete confirmation whose ConfirmDeleteListener reads those three fields back.
 */
package app.notes;

import android.view.View;

import com.bravolor.mainmodel.helper.Helper;

import app.resources.StringIds;

class NoteClickListener implements View.OnClickListener {
    final Note note;
    final NotesAdapter adapter;
    final int position;

    NoteClickListener(final NotesAdapter adapter, final Note item, final int position) {
        this.adapter = adapter;
        this.note = item;
        this.position = position;
    }

    public void onClick(final View view) {
        Helper.showConfirmDialog(StringIds.confirm_delete, 0, NotesAdapter.getContext(this.adapter), false, false, new ConfirmDeleteListener(this));
    }
}
