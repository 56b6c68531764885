/*
 * Runs the bookmark flows through the MainScreen helpers on a Robolectric MainActivity and checks
 * both the views and the database. One path long-presses entries on the history page and files
 * them under a new bookmark made in the picker dialog. The other path uses the Bookmarks tab's own
 * add, edit and delete. Colours go through ColorPickerDialog, where onColorChanged sets the value
 * and the positive button commits it. MainScreen.settle follows each click so that dialogs and
 * fragment transactions finish before the next lookup.
 */
package bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.bravolor.description.HistoryFragment;
import app.dictionary.DictItem;
import app.history.MainScreen;
import app.resources.IdRes;

/** Bookmarks: entries of a page's selection added to a bookmark made in AddBookmarkFragment; the Bookmarks tab. */
@RunWith(RobolectricTestRunner.class)
public class AddBookmarkFragmentTest {

    @Test
    public void twoEntriesAddedToANewColouredBookmarkShowUnderIt() throws Exception {
        MainActivity activity = MainScreen.start();
        // recordHistory is called before the opens, so the two entries opened next are listed on
        // page 2.
        MainScreen.recordHistory(activity);
        HistoryFragment history = (HistoryFragment) MainScreen.select(activity, 2);
        MainScreen.open(activity, "apple");
        MainScreen.open(activity, "cat");
        // Going back returns to the history list before its rows are looked up.
        MainScreen.back(activity);
        RecyclerView list = history.getView().findViewById(IdRes.historyList);
        // The second long press extends the selection instead of replacing it, since both entries
        // end up under the bookmark.
        MainScreen.longPress(list, IdRes.historyTitle, "apple");
        MainScreen.longPress(list, IdRes.historyTitle, "cat");
        MainScreen.action(history, IdRes.actionBookmark);

        AddBookmarkFragment picker = MainScreen.shown(activity, "bookmark_dialog");
        // The picker's fields live in its dialog window, so they are found on the decor view and
        // not on the fragment's view.
        View form = picker.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(IdRes.titleInput)).setText("Fruit");
        form.findViewById(IdRes.colorButton).performClick();
        MainScreen.settle();
        ColorPickerDialog colours = MainScreen.shown(activity, "color-picker-dialog");
        // The value passed here is stored unchanged as the bookmark's colour, as the assert on
        // color shows.
        colours.onColorChanged(0xFF4CAF50);
        ((AlertDialog) colours.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.settle();
        // Both add and confirm are pressed. After them the database holds one bookmark with both
        // selected entries under it.
        form.findViewById(IdRes.addButton).performClick();
        form.findViewById(IdRes.confirmButton).performClick();
        MainScreen.settle();

        AppDatabaseHelper db = AppDatabaseHelper.getInstance(activity, null);
        List<ThreadItem> bookmarks = db.getAllBookmarks();
        assertEquals(1, bookmarks.size());
        assertEquals("Fruit", bookmarks.get(0).title);
        assertEquals(0xFF4CAF50, bookmarks.get(0).color);
        List<String> under = new ArrayList<>();
        // The items come back untyped and are cast to DictItem. The titles are sorted because
        // their stored order is not part of the check.
        for (Object item : db.getItemsByBookmark(bookmarks.get(0).id)) under.add(((DictItem) item).title);
        java.util.Collections.sort(under);
        assertEquals(Arrays.asList("apple", "cat"), under);
        // The picker counts as closed when its dialog is either gone or no longer showing.
        assertTrue("selection closed", picker.getDialog() == null || !picker.getDialog().isShowing());
    }

    /** Opens the Bookmarks tab's add form (or a row's edit form), sets the title and, if given, the colour, and confirms it. */
    private static AlertDialog bookmarkForm(MainActivity activity, String title, Integer colour) throws InterruptedException {
        // Takes the latest dialog, so it must be called right after the menu item or row click
        // that opened the form.
        AlertDialog form = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(IdRes.titleInput)).setText(title);
        if (colour != null) {
            // In this form the colour picker opens from colorPreview, not from the colorButton
            // used by the picker dialog.
            form.findViewById(IdRes.colorPreview).performClick();
            MainScreen.settle();
            ColorPickerDialog colours = MainScreen.shown(activity, "color-picker-dialog");
            colours.onColorChanged(colour);
            ((AlertDialog) colours.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreen.settle();
        }
        // The form is returned so a caller can check that a refused confirm left it showing.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.settle();
        return form;
    }

    @Test
    public void theBookmarksTabAddsRenamesRecoloursAndDeletesABookmark() throws Exception {
        MainActivity activity = MainScreen.start();
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(activity, null);
        // Page 5 is the Bookmarks tab, and its fragment view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) MainScreen.select(activity, 5).getView();

        MainScreen.menu(activity, IdRes.bookmarks_add);
        bookmarkForm(activity, "Fruit", 0xFF4CAF50);
        assertEquals(Arrays.asList("Fruit"), MainScreen.texts(list, IdRes.itemTitle));
        // A new bookmark starts with a count of 0 entries.
        assertEquals(Arrays.asList("0"), MainScreen.texts(list, IdRes.itemCount));
        assertEquals(0xFF4CAF50, ((ThreadItem) db.getAllBookmarks().get(0)).color);

        // A plain click on the row opens the form again, and the helper overwrites the title and
        // the colour in place.
        MainScreen.rowOf(list, IdRes.itemTitle, "Fruit").performClick();
        MainScreen.settle();
        bookmarkForm(activity, "Fruits", 0xFFE91E63);
        assertEquals(Arrays.asList("Fruits"), MainScreen.texts(list, IdRes.itemTitle));
        ThreadItem stored = (ThreadItem) db.getAllBookmarks().get(0);
        assertEquals("Fruits", stored.title);
        assertEquals(0xFFE91E63, stored.color);

        // A long press on this tab asks before deleting. Confirming empties both the list and the
        // database.
        MainScreen.longPress(list, IdRes.itemTitle, "Fruits");
        MainScreen.confirm();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(db.getAllBookmarks().isEmpty());
    }

    @Test
    public void aBookmarkWithAnEmptyTitleIsRefusedAndTheFormStaysOpen() throws Exception {
        MainActivity activity = MainScreen.start();
        MainScreen.select(activity, 5);
        MainScreen.menu(activity, IdRes.bookmarks_add);
        // A title of two spaces counts as empty, so no colour step is needed to reach the refusal.
        AlertDialog form = bookmarkForm(activity, "  ", null);
        assertTrue(form.isShowing());
        // The error shown on the title field is the app's empty-title string.
        assertEquals(activity.getString(app.resources.StringIds.emptyTitleError),
                String.valueOf(((EditText) form.findViewById(IdRes.titleInput)).getError()));
        assertTrue(AppDatabaseHelper.getInstance(activity, null).getAllBookmarks().isEmpty());
    }
}
