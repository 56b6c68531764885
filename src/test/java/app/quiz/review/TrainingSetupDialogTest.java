/*
 * Checks what the setup dialog allows to start, using the same TrainingHost flow as the session
 * tests: open a page, tap a training menu item, press start and inspect the host container. With
 * no favourites, no session starts and a toast explains why. With history entries and a saved
 * period preference, the history training shows only the entry inside that period.
 */
package app.quiz.review;

import static app.quiz.review.TrainingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.resources.IdRes;
import app.resources.StringIds;

/** What the setup dialog lets start: the count check and the history period. */
@RunWith(RobolectricTestRunner.class)
public class TrainingSetupDialogTest {

    private AppDatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        helper = openDatabase();
    }

    @Test
    public void withNoFavoritesNothingStartsAndTheUserIsTold() {
        // setUp marks no favourites, so the favourites list is empty here.
        MainActivity activity = startOnPage(3);
        shadowOf(activity).clickMenuItem(IdRes.training);

        Fragment session = start(activity, setupDialog(activity));

        assertNull(session);
        assertEquals(activity.getString(StringIds.no_items), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyTrainingUsesTheLastChosenPeriod() {
        int now = (int) (System.currentTimeMillis() / 1000);
        // Timestamps are in seconds: apple is 172800 s (two days) old and cat 60 s old, so a
        // one-day period keeps only cat.
        helper.insertHistory(idOf(helper, "apple"), now - 2 * 86400);
        helper.insertHistory(idOf(helper, "cat"), now - 60);
        // the user last trained on the history of the last day
        AppUtils.saveFilterPreference(org.robolectric.RuntimeEnvironment.getApplication(), "last_flashcard_history_type", 0);
        MainActivity activity = startOnPage(2);
        shadowOf(activity).clickMenuItem(IdRes.historyTraining);

        Fragment session = start(activity, setupDialog(activity));

        // "1/1" and the front title show that only cat passed the period filter.
        assertEquals("1/1", text(session, IdRes.progress_text));
        assertEquals("cat", text(session.getChildFragmentManager().findFragmentByTag("flashcard_fragment"), IdRes.front_title));
    }
}
