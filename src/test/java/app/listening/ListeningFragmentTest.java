/*
 * Runs a listening session end to end over three favourites. setUp marks the words and opens page
 * id 16. The test then taps the hub card, picks the favourites set in the bottom sheet, and starts
 * the session through the setup dialog. It learns which word the English speech engine last spoke,
 * taps the card button showing that word, and checks that the right and wrong counters and the
 * progress hint move on. The TrainingHost helpers supply the database, paging, looper idling and
 * view lookup.
 */
package app.listening;

import static app.quiz.review.TrainingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import app.listening2.ListeningCardFragment;
import app.resources.IdRes;
import app.resources.StringIds;
import app.tts.SpeechEngine;
import app.tts.SpeechManager;

/** Listening over the favourites, started from the training hub's second card. */
@RunWith(RobolectricTestRunner.class)
public class ListeningFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Favourites are stored before the activity is built, so the first load sees exactly three
        // of them; that count is why the hint starts at "1 / 3".
        AppDatabaseHelper helper = openDatabase();
        favorite(helper, "apple", "bed", "cat");
        activity = startOnPage(16);
    }

    /** The text the speech engine was last asked to speak. */
    private String lastSpoken() throws Exception {
        // engines is a private field, so it is read by reflection; the loop returns the last text
        // of the engine whose locale matches the first TTS language, and fails the test when none
        // matches.
        Field engines = SpeechManager.class.getDeclaredField("engines");
        engines.setAccessible(true);
        for (SpeechEngine engine : (List<SpeechEngine>) engines.get(SpeechManager.Companion.getInstance()))
            if (engine.getLocale().equals(AppUtils.getTtsFirstLang(activity)))   // the words are English
                return engine.getLastText();
        throw new AssertionError("nothing was spoken");
    }

    @Test
    public void theButtonOfTheSpokenWordIsCountedRight() throws Exception {
        page(activity, 16).getView().findViewById(IdRes.card_grid_second).performClick();
        idle();
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
        // rows lays the sheet's recycler out so its rows exist; only the row titled with the
        // favourites set string is clicked, which picks that set for the setup dialog.
        for (View row : rows((RecyclerView) sheet.getView().findViewById(IdRes.list_panel_recycler)))
            if (activity.getString(StringIds.set_favorites).equals(((TextView) row.findViewById(IdRes.title)).getText().toString()))
                row.performClick();
        Fragment listening = start(activity, setupDialog(activity));
        assertTrue(listening instanceof ListeningFragment);
        idle();
        Fragment card = listening.getChildFragmentManager().findFragmentByTag("listening_card");
        assertTrue(card instanceof ListeningCardFragment);
        assertEquals("1 / 3", text(listening, IdRes.dialog_hint));

        String word = lastSpoken();
        View button = withText(card.getView(), word);
        assertNotNull(word, button);
        button.performClick();
        // Advancing the looper clock by 1100 ms lets the delayed move to the next card run; after
        // one right answer the counters read 1 and 0 and the hint reads 2 / 3.
        idleFor(1100);

        assertEquals("1", text(listening, IdRes.dialog_subtitle));   // right answers
        assertEquals("0", text(listening, IdRes.dialog_label));      // wrong answers
        assertEquals("2 / 3", text(listening, IdRes.dialog_hint));
    }
}
