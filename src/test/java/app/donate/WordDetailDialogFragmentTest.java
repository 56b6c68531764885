/*
 * Starts the main screen, takes the word-of-the-day dialog it shows, and waits until its loading
 * view is gone. The shown title must map through items_info to the id of the dialog's word.
 * Sharing must start a chooser whose inner intent's text is the title, a newline, then the
 * non-empty body.
 */
package app.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bravolor.mainmodel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.history.MainScreen;

/** The word of the day shown at start: an entry of the shipped database, shared as text. */
@RunWith(RobolectricTestRunner.class)
public class WordDetailDialogFragmentTest {

    @Test
    public void showsAnEntryOfTheShippedDatabaseAndSharesIt() throws Exception {
        MainActivity activity = MainScreen.start();
        WordDetailDialogFragment dialog = MainScreen.shown(activity, "word_of_the_day");
        // Up to 100 settles. If loading never ends, the later checks fail on the title lookup or
        // on an empty body.
        for (int i = 0; i < 100 && dialog.binding.loadingView.getVisibility() != View.GONE; i++) MainScreen.settle();
        String title = dialog.binding.titleText.getText().toString();
        assertEquals(dialog.getWord().id, MainScreen.idOf(title));

        dialog.binding.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String body = dialog.binding.bodyText.getText().toString();
        assertTrue(shared, !body.isEmpty() && shared.startsWith(title + "\n") && shared.endsWith(body));
    }
}
