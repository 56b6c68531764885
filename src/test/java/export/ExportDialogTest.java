/*
 * Robolectric tests bring MainActivity to a state through MainScreen helpers, then open the export
 * dialog and choose a radio option. The export helper presses save and checks for an
 * ACTION_CREATE_DOCUMENT request with a .txt title. It then plays the document picker by answering
 * with a content Uri whose output stream is a byte buffer, and returns the buffer as UTF-8 text
 * after the success toast. One test exports a note; the other exports a favourites selection, then
 * exports again with another option.
 */
package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bravolor.mainmodel.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

import app.history.MainScreen;
import app.resources.IdRes;

/** Export (ExportDialog) writes the chosen list as text into the document the picker returns. */
@RunWith(RobolectricTestRunner.class)
public class ExportDialogTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = MainScreen.start();
    }

    /** Picks the option, presses save, and delivers a picked document; returns what was written. */
    private String export(int option) throws Exception {
        ExportDialog dialog = MainScreen.shown(activity, "export_dialog");
        // Views of a shown dialog sit in its own window, not in the activity's, so the form is
        // searched through that window's decor view.
        View form = dialog.getDialog().getWindow().getDecorView();
        ((android.widget.RadioButton) form.findViewById(option)).setChecked(true);
        form.findViewById(IdRes.save_button).performClick();
        MainScreen.settle();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".txt"));
        // The Uri is arbitrary. What matters is that the next line registers it, so that
        // openOutputStream on it returns the buffer.
        Uri picked = Uri.parse("content://com.example.documents/document/export.txt");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(picked, file);
        // The request's own intent is passed back, so the activity can match the result to the
        // picker it launched.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Writing may finish only after several settles. The loop stops once bytes appear, or
        // after 10 tries, and one more settle runs before the toast is read.
        for (int i = 0; i < 10 && file.size() == 0; i++) MainScreen.settle();
        MainScreen.settle();
        assertEquals(activity.getString(app.resources.StringIds.export_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        return file.toString("UTF-8");
    }

    /** The entry titles of an export, one a line, without their " - category". */
    private static java.util.List<String> titles(String text) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Only the part before the first " - " is kept, so "apple - Fruit" gives "apple". A line
        // without the separator is kept whole.
        for (String line : text.split("\n")) out.add(line.split(" - ")[0]);
        return out;
    }

    @Test
    public void notesExportWritesTheNoteTextToThePickedFile() throws Exception {
        MainScreen.select(activity, 8);
        MainScreen.open(activity, "apple");
        MainScreen.writeNote(activity, "a red fruit");
        MainScreen.back(activity);

        MainScreen.menu(activity, IdRes.atc_action_export);
        String text = export(IdRes.radio_option_4);

        assertTrue(text, text.contains("apple"));
        assertTrue(text, text.contains("a red fruit"));
    }

    @Test
    public void selectionAndFavouritesExportListTheirEntries() throws Exception {
        app.history.FavoriteFragment favorites = (app.history.FavoriteFragment) MainScreen.select(activity, 3);
        MainScreen.open(activity, "apple");
        MainScreen.tapEntryTool(activity, 1);
        MainScreen.open(activity, "cat");
        MainScreen.tapEntryTool(activity, 1);
        MainScreen.back(activity);
        androidx.recyclerview.widget.RecyclerView list = favorites.getView().findViewById(IdRes.favoriteList);

        // Long-pressing "cat" selects only that entry, so the selection export must list just cat.
        MainScreen.longPress(list, IdRes.item_title, "cat");
        MainScreen.action(favorites, IdRes.actionExport);
        assertEquals(java.util.Arrays.asList("cat"), titles(export(IdRes.radio_option_5)));

        // the selection stays open after an export
        MainScreen.action(favorites, IdRes.actionExport);
        // cat comes before apple although apple was favourited first. The export is expected to
        // keep this order, which is not alphabetical.
        assertEquals(java.util.Arrays.asList("cat", "apple"), titles(export(IdRes.radio_option_2)));
    }
}
