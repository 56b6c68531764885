/*
 * Drives a flashcard session over three favourites through Robolectric. setUp seeds the database
 * and opens the training menu item. Each test starts the session from its setup dialog, answers
 * cards with reveal followed by easy or hard, and then checks the counters and the results. The
 * current card and the results share the tag "flashcard_fragment" in the session's child fragment
 * manager, so the same lookup returns the card while the session runs and the results once it
 * ends.
 */
package app.training;

import static app.quiz.review.TrainingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import app.resources.IdRes;
import results.FinishedFragment;

/** Flashcards started from the Favorites page: cards, answers, results and the retries. */
@RunWith(RobolectricTestRunner.class)
public class TrainingFragmentTest {

    /**
     * Filled before the activity starts, so the page opened next already holds the three words.
     */
    private AppDatabaseHelper helper;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        helper = openDatabase();
        favorite(helper, "apple", "bed", "cat");
        // The training item is clicked on the activity that this start returns, which is already
        // showing page 3.
        activity = startOnPage(3);
        shadowOf(activity).clickMenuItem(IdRes.training);
    }

    /**
     * Reads the front title of whatever fragment holds the tag, so it is only meaningful while
     * that fragment is still a card and not the results.
     */
    private String card(Fragment training) {
        return text(training.getChildFragmentManager().findFragmentByTag("flashcard_fragment"), IdRes.front_title);
    }

    @Test
    public void favoritesRunToTheResultsAndRetryWrongBringsBackOnlyThatCard() {
        // start answers the setup dialog and returns the running session fragment.
        Fragment training = start(activity, setupDialog(activity));
        assertTrue(training instanceof TrainingFragment);
        assertEquals("1/3", text(training, IdRes.progress_text));
        assertEquals("cat", card(training));            // newest favourite first

        // Every answer needs a reveal first. Hard counts the card as wrong, and easy counts it as
        // known.
        click(training, IdRes.flashcard_reveal);
        click(training, IdRes.flashcard_hard);           // cat: wrong
        assertEquals("bed", card(training));
        click(training, IdRes.flashcard_reveal);
        // bed and apple are both answered easy, so after the third card the tally is 2 known and 1
        // unknown.
        click(training, IdRes.flashcard_easy);
        click(training, IdRes.flashcard_reveal);
        click(training, IdRes.flashcard_easy);

        // With the counters at 2 and 1, the third answer is the last, so the results replace the
        // card under the shared tag.
        assertEquals("2", text(training, IdRes.known_count));
        assertEquals("1", text(training, IdRes.unknown_count));
        Fragment results = training.getChildFragmentManager().findFragmentByTag("flashcard_fragment");
        assertTrue(results instanceof FinishedFragment);
        RecyclerView list = results.getView().findViewById(IdRes.recyclerView);
        // The results list every card in the order it was shown, not sorted by word.
        assertEquals(Arrays.asList("cat", "bed", "apple"), rowTexts(list, IdRes.wordText));
        ((CheckBox) results.getView().findViewById(IdRes.filterCheckBox)).setChecked(true);
        // Checking the filter narrows the rows to the wrong answers, which here is only cat.
        assertEquals(Collections.singletonList("cat"), rowTexts(list, IdRes.wordText));

        // Retry builds a new session fragment holding only the wrong card, so progress reads 1/1.
        click(training, IdRes.flashcard_retry_wrong);
        Fragment retry = session(activity);
        assertNotSame(training, retry);
        assertEquals("1/1", text(retry, IdRes.progress_text));
        assertEquals("cat", card(retry));
    }

    @Test
    public void backDuringTheSessionAsksFirstThenShowsTheResults() {
        Fragment training = start(activity, setupDialog(activity));
        click(training, IdRes.flashcard_reveal);
        click(training, IdRes.flashcard_easy);

        // Back in the middle of a session shows a confirm dialog instead of leaving, and the same
        // session stays current until the positive button is pressed.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue("still running until confirmed", session(activity) == training);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming ends the session early. Only one card was answered, and it was easy, so the
        // counters read 1 known and 0 unknown; the two unanswered cards count in neither.
        idle();

        assertTrue(training.getChildFragmentManager().findFragmentByTag("flashcard_fragment") instanceof FinishedFragment);
        assertEquals("1", text(training, IdRes.known_count));
        assertEquals("0", text(training, IdRes.unknown_count));
        activity.getOnBackPressedDispatcher().onBackPressed();   // finished: back closes it
        idle();
        // The second back leaves without a prompt, so no session remains.
        assertTrue(session(activity) == null);
    }
}
