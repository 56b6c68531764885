/*
 * Tests the training page of MainActivity through helpers statically imported from TrainingHost.
 * Before each test, setUp opens the database and starts the activity on page 16. The pick helper
 * taps a card, finds the bottom sheet tagged "ModalBottomSheet", clicks the row whose title
 * matches the wanted set string, and collects the setup dialog that opens; it dismisses the dialog
 * so the next pick starts clean. The other tests check that an open set picker does not survive
 * recreation, and that Set subclasses keep their kind and fields through a Parcel.
 */
package com.bravolor.mainmodel.screen.training;

import static app.quiz.review.TrainingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import app.quiz.review.TrainingSetupDialog;
import app.resources.IdRes;
import app.resources.StringIds;
import ui.tabs.OptionsBottomSheet;

/** The training hub (page 16): each card asks for a set, then opens the setup dialog of its session type. */
@RunWith(RobolectricTestRunner.class)
public class TrainingFragmentTest {

    /**
     * Rebuilt for each test by setUp; the recreation test reads the new instance separately.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        openDatabase();
        activity = startOnPage(16);
    }

    /** Taps the card, picks the set in the sheet and returns the setup dialog that opens. */
    private TrainingSetupDialog pick(int card, int set) {
        page(activity, 16).getView().findViewById(card).performClick();
        idle();
        OptionsBottomSheet sheet = (OptionsBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
        assertNotNull("the set picker is shown", sheet);
        View chosen = null;
        // Keeps the last row whose title equals the set's string; with no match, the assertion
        // below fails with that string as its message.
        for (View row : rows((RecyclerView) sheet.getView().findViewById(IdRes.list_panel_recycler)))
            if (activity.getString(set).equals(((TextView) row.findViewById(IdRes.title)).getText().toString()))
                chosen = row;
        assertNotNull(activity.getString(set), chosen);
        chosen.performClick();
        TrainingSetupDialog dialog = setupDialog(activity);
        // Dismissing and idling leaves no dialog behind for the next pick; the returned dialog's
        // arguments can still be read afterwards.
        dialog.dismiss();
        idle();
        return dialog;
    }

    @Test
    public void eachCardOpensTheSetupDialogOfItsSessionTypeWithThePickedSet() {
        TrainingSetupDialog flashcards = pick(IdRes.card_grid_first, StringIds.set_favorites);
        TrainingSetupDialog listening = pick(IdRes.card_grid_second, StringIds.set_history);
        TrainingSetupDialog quiz = pick(IdRes.card_grid_third, StringIds.set_random);

        // In card order first, second, third, the expected types are 1 for flashcards, 3 for
        // listening and 2 for quiz.
        assertEquals(Arrays.asList(1, 3, 2), Arrays.asList(flashcards.getArguments().getInt("type"),
                listening.getArguments().getInt("type"), quiz.getArguments().getInt("type")));
        assertTrue(flashcards.getArguments().getParcelable("set") instanceof Set.FavoriteSet);
        assertTrue(listening.getArguments().getParcelable("set") instanceof Set.HistorySet);
        assertTrue(quiz.getArguments().getParcelable("set") instanceof Set.RandomSet);
    }

    /** A set picker open when the screen is rebuilt (a turn) closes; the screen comes back. */
    @Test
    public void anOpenSetPickerClosesWhenTheScreenIsRebuilt() {
        page(activity, 16).getView().findViewById(IdRes.card_grid_first).performClick();
        idle();
        // recreate replaces the activity, so the field still holds the old instance.
        activity.recreate();
        idle();
        // The rebuilt instance comes from the private controller field of the old activity's
        // shadow, the only reference the test has to it.
        MainActivity rebuilt = ((ActivityController<MainActivity>) ReflectionHelpers.getField(shadowOf(activity), "controller")).get();
        assertNull(rebuilt.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet"));
    }

    /** Sessions keep their set in saved state: the kind and its own fields come back. */
    @Test
    public void setsSurviveAParcelRoundTrip() {
        Set.HistorySet history = new Set.HistorySet();
        history.sinceTimestamp = 1234;
        history.historyType = 1;
        // The extras flag is set along with the subclass's own fields, so the check covers both
        // parts of the saved state.
        history.getExtras().putBoolean("auto_next_question", true);
        Set.BookmarkSet bookmarks = new Set.BookmarkSet();
        bookmarks.itemIds = Arrays.asList(4, 7);

        Set.HistorySet historyBack = (Set.HistorySet) roundTrip(history);
        Set.BookmarkSet bookmarksBack = (Set.BookmarkSet) roundTrip(bookmarks);

        // The source is read back without being set here, so the value comes from the HistorySet
        // class itself.
        assertEquals(-3, historyBack.getSource());
        assertEquals(1234, historyBack.sinceTimestamp);
        assertEquals(1, historyBack.historyType);
        assertTrue(historyBack.getExtras().getBoolean("auto_next_question"));
        assertEquals(Arrays.asList(4, 7), bookmarksBack.itemIds);
        // A RandomSet with no fields set still comes back as a RandomSet.
        assertTrue(roundTrip(new Set.RandomSet()) instanceof Set.RandomSet);
    }

    /**
     * writeParcelable records the object's class, so the subclass read back shows which creator
     * rebuilt it; the position is rewound to 0 before reading, and the parcel is recycled even if
     * reading throws.
     */
    private static Set roundTrip(Set set) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(set, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(Set.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
