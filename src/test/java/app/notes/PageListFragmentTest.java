/*
 * Checks that notes written on entries show up on the Notes list and disappear again when deleted.
 * setUp opens the activity on page 8 and keeps both the page fragment and its recycler. Each test
 * opens entries and writes notes through MainScreen, then reads the list back. In each row the
 * note text sits under title_text and the entry word under body_text, which is why bodies reads
 * title_text.
 */
package app.notes;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.history.MainScreen;
import app.resources.IdRes;

/** The Notes page (page 8) and the note editor (NoteEditDialog) opened from an entry. */
@RunWith(RobolectricTestRunner.class)
public class PageListFragmentTest {

    private MainActivity activity;
    private PageListFragment page;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        activity = MainScreen.start();
        page = (PageListFragment) MainScreen.select(activity, 8);
        // The recycler is captured once, and every later assertion reads this same view after
        // MainScreen actions, so it must stay attached to the page for the whole test.
        list = page.getView().findViewById(IdRes.recyclerView1);
    }

    private java.util.List<String> bodies() {
        return MainScreen.texts(list, IdRes.title_text);
    }

    @Test
    public void noteAddedEditedAndDeletedInTheEditorFollowsOnNotes() throws Exception {
        MainScreen.open(activity, "apple");
        MainScreen.writeNote(activity, "a red fruit");
        assertEquals(Arrays.asList("apple"), MainScreen.texts(list, IdRes.body_text));
        assertEquals(Arrays.asList("a red fruit"), bodies());

        // Writing again on the same entry leaves a single row carrying the new text, not a second
        // row.
        MainScreen.writeNote(activity, "a green fruit");
        assertEquals(Arrays.asList("a green fruit"), bodies());

        // Entry tool index 3 opens the note editor, which is found by its "note_manager" tag; its
        // delete only takes effect after the confirmation.
        MainScreen.tapEntryTool(activity, 3);
        DialogFragment editor = MainScreen.shown(activity, "note_manager");
        editor.getDialog().getWindow().getDecorView().findViewById(IdRes.delete_button).performClick();
        MainScreen.confirm();
        assertEquals(Collections.emptyList(), bodies());
    }

    @Test
    public void selectionDeleteAndClearAllRemoveNotes() throws Exception {
        MainScreen.open(activity, "apple");
        MainScreen.writeNote(activity, "a red fruit");
        MainScreen.open(activity, "cat");
        MainScreen.writeNote(activity, "an animal");
        MainScreen.back(activity);
        // Resetting the filter before counting makes the list show every note, and the two notes
        // written above are expected.
        MainScreen.menu(activity, IdRes.action_filter_reset);
        assertEquals(2, bodies().size());

        // Long-pressing the row starts selection; the remove action and its confirmation then
        // delete only that note.
        MainScreen.longPress(list, IdRes.title_text, "a red fruit");
        MainScreen.action(page, IdRes.atc_action_remove);
        MainScreen.confirm();
        assertEquals(Arrays.asList("an animal"), bodies());

        MainScreen.menu(activity, IdRes.action_remove_all7);
        MainScreen.confirm();
        assertEquals(Collections.emptyList(), bodies());
        // A second filter reset checks that clear-all removed the notes themselves, not just the
        // rows in the filtered view.
        MainScreen.menu(activity, IdRes.action_filter_reset);
        assertEquals(Collections.emptyList(), bodies());
    }
}
