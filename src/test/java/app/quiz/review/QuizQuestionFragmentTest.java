/*
 * Runs a three-question quiz over three favourites, opened from the quiz menu item on page id 3,
 * and checks the scoring and the review that follows. answer reads the current question's choice
 * adapter to learn which row is right, taps the wanted row, and waits out the automatic advance.
 * After the answers right, wrong, right, the test expects counts 2 and 1. It then expects a review
 * in the same child tag with one row per question, a checkbox that narrows the review to the
 * missed word, and a retry session that holds only that word.
 */
package app.quiz.review;

import static app.quiz.review.TrainingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import app.resources.IdRes;
import quiz.QuizFragment;

/** A quiz over the favourites, started from the Favorites page, through to its review. */
@RunWith(RobolectricTestRunner.class)
public class QuizQuestionFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppDatabaseHelper helper = openDatabase();
        favorite(helper, "apple", "bed", "cat");
        activity = startOnPage(3);
        // The quiz menu item shows the setup dialog, which setupDialog later finds by its tag.
        shadowOf(activity).clickMenuItem(IdRes.quiz);
    }

    /** Answers the shown question: the right choice, or the first wrong one. Returns the word asked. */
    private String answer(Fragment quiz, boolean right) {
        Fragment question = quiz.getChildFragmentManager().findFragmentByTag("questioncard_fragment");
        RecyclerView list = question.getView().findViewById(IdRes.choiceList);
        List<View> rows = rows(list);
        // The adapter's items are read because only the model knows which choice is correct; items
        // and laid-out rows share indexes, so an item index picks the row to click.
        List choices = ((QuizQuestionFragment.ChoiceAdapter) list.getAdapter()).items;
        assertEquals(5, choices.size());
        String word = null;
        int pick = -1;
        for (int i = 0; i < choices.size(); i++) {
            QuizQuestionFragment.Choice choice = (QuizQuestionFragment.Choice) choices.get(i);
            // word keeps the correct choice's text, and pick keeps the first index whose
            // correctness equals right. For example, right=true on choices [wrong, right, …] gives
            // pick 1.
            if (choice.correct) word = choice.text;
            if (choice.correct == right && pick < 0) pick = i;
        }
        String asked = word;
        if (!right)   // a distractor may carry the same word; pick one that doesn't
            for (int i = 0; i < choices.size(); i++)
                if (!((QuizQuestionFragment.Choice) choices.get(i)).text.equals(asked)) { pick = i; break; }
        rows.get(pick).performClick();
        idleFor(1100);   // auto-next
        return word;
    }

    @Test
    public void rightChoicesAreCountedAndTheReviewListsTheWrongOne() {
        Fragment quiz = start(activity, setupDialog(activity));
        assertTrue(quiz instanceof QuizFragment);
        assertEquals("1/3", text(quiz, IdRes.progressTextId));

        answer(quiz, true);
        String missed = answer(quiz, false);
        answer(quiz, true);

        assertEquals("2", text(quiz, IdRes.correctCountId));
        assertEquals("1", text(quiz, IdRes.wrongCountId));
        // After the last answer the review replaces the question under the same child tag.
        Fragment review = quiz.getChildFragmentManager().findFragmentByTag("questioncard_fragment");
        assertTrue(review instanceof ReviewFragment);
        RecyclerView list = review.getView().findViewById(IdRes.listId);
        assertEquals(3, rows(list).size());
        ((CheckBox) review.getView().findViewById(IdRes.checkBoxId)).setChecked(true);
        // With the checkbox ticked, only the word returned by the second, wrong answer remains.
        assertEquals(Collections.singletonList(missed), rowTexts(list, IdRes.wordText));

        click(quiz, IdRes.retryWrongId);
        // The retry replaces the session in the host container; "1/1" shows that it holds just the
        // missed word.
        Fragment retry = session(activity);
        assertTrue(retry instanceof QuizFragment);
        assertEquals("1/1", text(retry, IdRes.progressTextId));
    }
}
