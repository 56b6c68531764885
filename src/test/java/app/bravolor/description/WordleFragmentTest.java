/*
 * Plays the word game page through MainActivity's real views. setUp makes page 14 the start page;
 * keys are found by their label in the keyboard container and clicked, and board cells and key
 * cards are read back by text and background colour. Today's word depends on the date, so tests
 * never assume which word it is. They guess bird, or fish when the word is bird, which is always a
 * wrong dictionary word. Every key press and submit is followed by main-looper idling so the page
 * finishes its work before cells are read, and the last test calls the evaluator directly on a
 * GameModel.
 */
package app.bravolor.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.binding.ScreenBinding;
import app.history.MainScreen;
import app.resources.IdRes;
import app.resources.StringIds;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.wordle.GameModel;
import com.bravolor.mainmodel.helper.wordle.WordleLetterItem;
import wordle.keyboard.DateHelper;
import wordle.keyboard.WordleEvaluatorKt;

/** The word game page (page 14) played on the shipped dictionary through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WordleFragmentTest {

    /** The English four-letter words of the shipped dictionary. */
    private static final List<String> FOUR_LETTER_WORDS = Arrays.asList("bird", "door", "fish", "milk", "tree");

    private Context context;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MainScreen.prepare();
        context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                .edit().putInt("default_start_page", 14).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A second of looper time lets the page load its board before the first test step.
        idle(1000);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private WordleFragment page() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof WordleFragment && f.getView() != null) return (WordleFragment) f;
        }
        throw new AssertionError("word game page not shown");
    }

    private ScreenBinding screen() {
        return page().getBinding();
    }

    /** Today's word as the page picks it: the dictionary's word for today's index. */
    private String todaysWord() {
        return AppDatabaseHelper.getInstance(context, null).findItemByLetters(0, 4,
                new DateHelper().getDaysSince2000(),
                AppUtils.buildKeyboardCharacters(controller.get(), 0)).title;
    }

    private void pressKey(String label) {
        // The search starts at the keyboard container, so only keyboard keys can match.
        View key = findKey(screen().keyboardContainer, label);
        assertNotNull("key " + label, key);
        key.performClick();
        idle(500);
    }

    private static View findKey(View view, String label) {
        // A key card is matched by its keyText and its children are not searched further; a card
        // with another label ends that branch with null.
        if (view.getId() == IdRes.keyCard) {
            TextView text = view.findViewById(IdRes.keyText);
            return label.contentEquals(text.getText()) ? view : null;
        }
        // Other containers are searched depth-first in child order, returning the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findKey(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void type(String word) {
        // Letters are uppercased to match the key labels, which is also the form the cells show.
        for (char c : word.toUpperCase().toCharArray()) pressKey(String.valueOf(c));
    }

    private void submit() {
        // Presses the key with this label, then allows five seconds of looper time so the page's
        // scoring is finished before the board is read.
        pressKey("\u23CE");
        idle(5000);
    }

    private WordleLetterItem cell(int row, int column) {
        // Board rows are the container's children and letters are each row's children, both
        // counted from zero.
        ViewGroup rowView = (ViewGroup) screen().board.container.getChildAt(row);
        return (WordleLetterItem) rowView.getChildAt(column);
    }

    /** 1 absent, 2 present, 3 correct, read from the cell's colour. */
    private int stateOf(WordleLetterItem cell) {
        // A cell's background is a ColorDrawable, and 0 means none of the three score colours, so
        // the cell is not scored yet.
        int color = ((ColorDrawable) cell.getRoot().getBackground()).getColor();
        if (color == ContextCompat.getColor(context, resources.R.color.wordle_item_match)) return 3;
        if (color == ContextCompat.getColor(context, resources.R.color.wordle_item_misplaced)) return 2;
        if (color == ContextCompat.getColor(context, resources.R.color.wordle_item_absent)) return 1;
        return 0;
    }

    private int keyState(String label) {
        // Maps a key's CardView background to the same 0-to-3 scale as the cells.
        int color = ((androidx.cardview.widget.CardView) findKey(screen().keyboardContainer, label))
                .getCardBackgroundColor().getDefaultColor();
        if (color == 0xFF6AAA64) return 3;
        if (color == 0xFFC9B458) return 2;
        if (color == 0xFF787C7E) return 1;
        return 0;
    }

    private String textOf(WordleLetterItem cell) {
        return ((TextView) cell.findViewById(resources.R.id.wordle_letter_text)).getText().toString();
    }

    /** Opens the statistics from the header and reads (played, win %). */
    private String[] statistics() {
        screen().header.statisticsButton.performClick();
        idle(500);
        View dialog = screen().dialogContainer;
        return new String[]{
                ((TextView) dialog.findViewById(IdRes.playedCount)).getText().toString(),
                ((TextView) dialog.findViewById(IdRes.winPercentage)).getText().toString()};
    }

    /** A guess with no repeated letter: correct in place, present elsewhere in the word, else absent. */
    private static List<Integer> expectedScores(String guess, String word) {
        List<Integer> scores = new ArrayList<>();
        for (int i = 0; i < guess.length(); i++) {
            char c = guess.charAt(i);
            // Example: guess bird against fish gives [1, 3, 1, 1], since only i shares a position
            // and b, r, d are not in fish.
            scores.add(word.charAt(i) == c ? 3 : word.indexOf(c) >= 0 ? 2 : 1);
        }
        return scores;
    }

    @Test
    public void todaysWordIsAFourLetterWordOfTheDictionaryAndAWrongGuessIsScoredOnTheBoard() {
        String word = todaysWord();
        assertTrue(word, FOUR_LETTER_WORDS.contains(word));
        // fish when the word is bird, otherwise bird, so the guess is a dictionary word that is
        // always wrong.
        String guess = word.equals("bird") ? "fish" : "bird";

        type(guess);
        assertEquals("I", textOf(cell(0, 1)));
        submit();

        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) shown.add(stateOf(cell(0, i)));
        assertEquals(expectedScores(guess, word), shown);
        // the keyboard carries the same colours as the board
        List<Integer> keys = new ArrayList<>();
        for (char c : guess.toUpperCase().toCharArray()) keys.add(keyState(String.valueOf(c)));
        // Neither guess repeats a letter, so each key's colour equals the colour of its one cell.
        assertEquals(shown, keys);
        // not won yet: the next row takes the typing
        type("t");
        assertEquals("T", textOf(cell(1, 0)));

        // tapping the guessed row opens its entry
        cell(0, 2).getRoot().performClick();
        idle(1000);
        Fragment entry = controller.get().getSupportFragmentManager().findFragmentByTag("description_fragment");
        assertNotNull("entry opened", entry);
        assertEquals(MainScreen.idOf(guess), entry.getArguments().getInt("item_id"));
    }

    @Test
    public void fiveWrongGuessesLoseAndCountAsPlayedNotWon() {
        String word = todaysWord();
        String guess = word.equals("bird") ? "fish" : "bird";
        // Five wrong guesses fill the board, and the game is lost.
        for (int i = 0; i < 5; i++) {
            type(guess);
            submit();
        }

        View dialog = screen().dialogContainer;
        assertNotNull("lose dialog", dialog.findViewById(IdRes.continueButton));
        String[] stats = statistics();
        // One game played, with a win percentage of 0.
        assertEquals("1", stats[0]);
        assertEquals("0", stats[1]);
    }

    @Test
    public void backspaceRemovesTheLastLetterAndAShortGuessIsRefused() {
        type("bir");
        // Backspace clears column 2 only, leaving B and I.
        pressKey("\u232B");
        assertEquals("", textOf(cell(0, 2)));
        assertEquals("I", textOf(cell(0, 1)));

        // Three letters of four: the guess is refused with a toast and no cell is scored.
        submit();

        assertEquals(context.getString(StringIds.notEnoughLetters), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stateOf(cell(0, 0)));
    }

    @Test
    public void aWordNotInTheDictionaryIsRefusedAndNotCounted() {
        // Not a dictionary word: the guess is refused, and no game is counted as played.
        type("bdfg");
        submit();

        assertEquals(context.getString(StringIds.notInWordList), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stateOf(cell(0, 0)));
        assertEquals("0", statistics()[0]);
    }

    @Test
    public void theRightWordWinsAndIsCountedInTheStatistics() {
        type(todaysWord());
        submit();

        View dialog = screen().dialogContainer;
        assertNotNull("win dialog", dialog.findViewById(IdRes.nextWordButton));
        for (int i = 0; i < 4; i++) assertEquals(3, stateOf(cell(0, i)));
        String[] stats = statistics();
        assertEquals("1", stats[0]);
        assertEquals("100", stats[1]);
    }

    @Test
    public void theBoardIsRestoredWhenThePageIsRecreated() {
        String word = todaysWord();
        String guess = word.equals("bird") ? "fish" : "bird";
        type(guess);
        submit();
        type("mi");

        controller.recreate();
        idle(2000);

        assertEquals(guess.substring(0, 1).toUpperCase(), textOf(cell(0, 0)).toUpperCase());
        assertEquals(expectedScores(guess, word).get(0).intValue(), stateOf(cell(0, 0)));
        assertEquals("M", textOf(cell(1, 0)));
        assertEquals("I", textOf(cell(1, 1)));
    }

    @Test
    public void evaluationCountsEachLetterOfTheWordOnce() {
        GameModel game = new GameModel("1_0_5", 0, 1, 5, "apple", new ArrayList<>(), new ArrayList<>(), false, false);

        // ppppp against apple: the p's in positions 1 and 2 are in place (3); apple has no third
        // p, so the other three are absent (1).
        assertEquals(Arrays.asList(1, 3, 3, 1, 1), WordleEvaluatorKt.evaluate(game, "ppppp"));
        // paxxx: p is out of place but apple still has unmatched p's (2), a sits at position 0
        // instead (2), and x is absent (1).
        assertEquals(Arrays.asList(2, 2, 1, 1, 1), WordleEvaluatorKt.evaluate(game, "paxxx"));
        // A guess of the wrong length gives null, not a score list.
        assertEquals(null, WordleEvaluatorKt.evaluate(game, "app"));
    }
}
