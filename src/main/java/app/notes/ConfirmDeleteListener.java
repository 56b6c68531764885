/*
 * Confirms a row deletion started by NoteClickListener: the adapter's listener deletes the note,
 * and only on success is the note dropped from the list and the new count reported.
 */
package app.notes;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final NoteClickListener clickListener;

    ConfirmDeleteListener(final NoteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (NotesAdapter.getListener(this.clickListener.adapter).deleteNote(this.clickListener.note, true)) {
            NotesAdapter.getNotes(this.clickListener.adapter).remove(this.clickListener.note);

            this.clickListener.adapter.notifyItemRemoved(this.clickListener.position);
            // Rows after the removed one rebind so their position + 1 index labels and the
            // positions their click listeners captured shift down.
            this.clickListener.adapter.notifyItemRangeChanged(this.clickListener.position, this.clickListener.adapter.getItemCount());

            NotesAdapter.getListener(this.clickListener.adapter).onItemCountChanged(this.clickListener.adapter.getItemCount());
        }
    }
}
