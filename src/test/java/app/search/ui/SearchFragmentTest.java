/*
 * Drives the search tab through a full MainActivity on the prepared dictionary. It covers typing,
 * empty results, the search settings, the symbol keyboard, history, category browsing, shared
 * text, voice input, paste, favourites, selection mode and adding words. setUp clears the static
 * filter cache and prepares the database before each test; start builds the activity and fetches
 * the page by its "f1" tag. Searches run on an AsyncTask, so idle first waits for the page's task
 * to finish and then drains the main looper so the results reach the adapter. The row helpers lay
 * the recycler out tall so that every hit is bound before titles are read.
 */
package app.search.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.history.MainScreen.idOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.SearchFilters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.bravolor.description.DescriptionFragment;
import app.dictionary.DictItem;
import app.history.MainScreen;
import app.resources.IdRes;

/** The search tab (page 1, the start page) driven through MainActivity on the shipped dictionary. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private Context context;
    private MainActivity activity;
    private SearchFragment page;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // cachedFilters is static, so it is cleared before each test; otherwise filter settings
        // saved by one test would carry over into the next through class state.
        SearchFilters.FilterRegistry.cachedFilters = null;
        // the first-start preparation of the shipped dictionary, as the splash waits for it
        MainScreen.prepare();
    }

    private void start() throws Exception {
        start(null);
    }

    private void start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The page is fetched by its fragment tag; waitFor blocks until the page has built its
        // adapter, and idle then lets any first search finish.
        page = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        waitFor(() -> page.adapter != null);
        idle();
    }

    /** A dictionary built with category mode off (recent searches and the alphabet are then honoured). */
    private static void categoryModeOff() throws Exception {
        // The value is stored before the activity is built, so this must run before start() to
        // take effect.
        MainScreen.cache("is_category_mode_enabled", false);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        MainScreen.waitFor("timed out", condition);
    }

    /** Lets a running search finish and its results reach the list. */
    private void idle() throws InterruptedException {
        // A null task means no search has started. Otherwise polling continues until the task is
        // FINISHED, and the looper run then delivers the results it posted back.
        waitFor(() -> page.searchTask == null || page.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppDatabaseHelper db() {
        return AppDatabaseHelper.getInstance(context, null);
    }

    private TextView field() {
        return activity.findViewById(IdRes.search_bar_input);
    }

    private void type(String text) throws InterruptedException {
        // Setting the text fires the field's listeners, which start the search that idle then
        // waits for.
        field().setText(text);
        idle();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(IdRes.settings_recycler);
        // A 20000 px height lets every hit of these small searches be bound at once; a shorter
        // height would leave rows off screen out of getChildCount.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** Titles of the rows on screen: entries and history rows (titleId), categories (headerTitleId). */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdRes.titleId);
            // Entry and history rows carry titleId and category rows carry headerTitleId; a row
            // with neither would throw here.
            if (title == null) title = list.getChildAt(i).findViewById(IdRes.headerTitleId);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The entry rows on screen, without the category rows a search also lists. */
    private List<String> shown() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(IdRes.titleId);
            // Rows without titleId, the category rows, are skipped, so category hits never appear
            // in the result.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView list = list();
        List<String> titles = rows();
        assertTrue(titles + " has " + title, titles.contains(title));
        // An index in rows() equals the child index because both walk the same laid-out children
        // in order.
        return list.getChildAt(titles.indexOf(title));
    }

    private int openEntryId() {
        Fragment entry = activity.getSupportFragmentManager().findFragmentByTag("description_fragment");
        assertTrue(entry instanceof DescriptionFragment);
        assertTrue(activity.isEntryShown());
        // The open entry's id is read from the arguments the description fragment was created
        // with.
        return entry.getArguments().getInt(DictItem.ITEM_ID_KEY);
    }

    private AlertDialog latestAlert() {
        // Draining the looper first makes sure a dialog posted by the last click exists before the
        // latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Dialog dialogOf(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void typingTheStartOfTwoEntriesListsThemAndOpeningOneShowsIt() throws Exception {
        start();

        type("ch");
        // "ch" matches both entries by their start, listed chair before cheese.
        assertEquals(Arrays.asList("chair", "cheese"), shown());

        row("cheese").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(idOf("cheese"), openEntryId());
    }

    @Test
    public void nothingFoundShowsTheEmptyView() throws Exception {
        start();
        assertFalse(visible(IdRes.settings_empty));

        type("xyz");

        // With no hits the list has no children, while the empty view and its container are both
        // visible.
        assertEquals(0, list().getChildCount());
        assertTrue(visible(IdRes.settings_empty));
        assertTrue(visible(IdRes.settings_list));
    }

    @Test
    public void endWithFromTheSearchSettingsChangesTheHitsAndTheFooterOrResetUndoesIt() throws Exception {
        start();
        type("e");
        // In the default mode "e" yields only egg; after endWith is saved, the hits include apple,
        // horse and leche but not egg, and the footer action appears.
        assertEquals(Arrays.asList("egg"), shown());

        activity.findViewById(IdRes.search_bar_settings).performClick();
        Dialog settings = dialogOf("search_settings_dialog");
        settings.findViewById(IdRes.endWithRadio).performClick();
        settings.findViewById(IdRes.saveButton).performClick();
        idle();

        List<String> hits = shown();
        assertTrue(hits.toString(), hits.containsAll(Arrays.asList("apple", "horse", "leche")));
        assertFalse(hits.contains("egg"));
        assertTrue(visible(IdRes.settings_action));

        // The footer action brings the default back, which restores egg and hides the footer.
        activity.findViewById(IdRes.settings_action_text).performClick();
        idle();
        assertEquals(Arrays.asList("egg"), shown());
        assertFalse(visible(IdRes.settings_action));

        activity.findViewById(IdRes.search_bar_settings).performClick();
        settings = dialogOf("search_settings_dialog");
        settings.findViewById(IdRes.endWithRadio).performClick();
        settings.findViewById(IdRes.saveButton).performClick();
        idle();
        activity.findViewById(IdRes.search_bar_settings).performClick();
        // endWith is saved again and then undone through the dialog's reset button, which restores
        // egg as well.
        dialogOf("search_settings_dialog").findViewById(IdRes.resetButton).performClick();
        idle();
        assertEquals(Arrays.asList("egg"), shown());
    }

    @Test
    public void theSymbolKeyboardFromTheSettingsTypesIntoTheField() throws Exception {
        start();
        assertFalse(visible(IdRes.settings_keyboard));

        activity.findViewById(IdRes.search_bar_settings).performClick();
        Dialog settings = dialogOf("search_settings_dialog");
        // The checkbox with id historyCheck is what turns the symbol keyboard on here, as
        // isKeyboardStatusOn then confirms.
        settings.findViewById(IdRes.historyCheck).performClick();
        settings.findViewById(IdRes.saveButton).performClick();
        idle();

        assertTrue(visible(IdRes.settings_keyboard));
        assertTrue(AppUtils.isKeyboardStatusOn(context));
        ViewGroup symbols = (ViewGroup) ((ViewGroup) activity.findViewById(IdRes.settings_chips_scroll)).getChildAt(0);
        View first = symbols.getChildAt(0);
        String symbol = ((TextView) first.findViewById(app.resources.R.id.symbol_view)).getText().toString();
        type("c");
        ((android.widget.EditText) field()).setSelection(1);
        first.findViewById(app.resources.R.id.symbol_layout).performClick();
        idle();
        assertEquals("c" + symbol, field().getText().toString());
    }

    @Test
    public void historyOffShowsTheSwitchAndTurningItOnListsTheLastSearches() throws Exception {
        categoryModeOff();
        // History timestamps are in seconds: apple 120 s ago and horse 60 s ago.
        int now = (int) (System.currentTimeMillis() / 1000);
        db().insertHistory(idOf("apple"), now - 120);
        db().insertHistory(idOf("horse"), now - 60);
        start();

        // With history off, the empty field lists nothing and shows the off message together with
        // its switch.
        assertEquals(0, list().getChildCount());
        assertTrue(visible(IdRes.settings_empty_history));
        assertTrue(visible(IdRes.settings_switch));

        ((android.widget.CompoundButton) activity.findViewById(IdRes.settings_switch)).setChecked(true);
        // Turning the switch on loads the history asynchronously, so the wait is on searchResults
        // reaching the two rows inserted above.
        waitFor(() -> page.searchResults.size() == 2);
        assertTrue(AppUtils.isHistoryEnabled(context));
        List<String> hits = shown();
        assertTrue(hits.toString(), hits.containsAll(Arrays.asList("apple", "horse")));
        assertFalse(visible(IdRes.settings_empty_history));
    }

    @Test
    public void anEmptyFieldWithHistoryOnShowsTheLastSearchesAndARowCanBeDeleted() throws Exception {
        categoryModeOff();
        AppUtils.saveHistoryStatus(context, true);
        int now = (int) (System.currentTimeMillis() / 1000);
        db().insertHistory(idOf("apple"), now - 120);
        db().insertHistory(idOf("horse"), now - 60);
        start();
        type("ap");
        assertEquals(Arrays.asList("apple"), shown());

        // Clearing the field swaps the hits for the history list, which shows both words.
        type("");
        List<String> hits = shown();
        assertEquals(hits.toString(), 2, hits.size());
        assertTrue(hits.containsAll(Arrays.asList("apple", "horse")));

        // Tapping the horse row's container asks for confirmation; accepting removes it from the
        // list and from the table, leaving one history row.
        row("horse").findViewById(IdRes.containerLayoutId).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("apple"), shown());
        assertEquals(1, db().getHistory(0, 0).size());
    }

    @Test
    public void categoryBrowsingOpensACategoryAndBackReturnsToTheTop() throws Exception {
        start();
        // Without categoryModeOff the start page lists categories, and the first row's title
        // starts with the Animals category name.
        String animals0 = rows().get(0);
        assertTrue(animals0, animals0.startsWith("Animals / Animales"));

        row(animals0).performClick();
        idle();
        List<String> animals = shown();
        assertTrue(animals.toString(), animals.containsAll(Arrays.asList("cat", "dog", "gato")));
        assertFalse(animals.contains("apple"));
        // Opening the category makes it the page's current entry, with id 1; its list holds the
        // animal words and not apple.
        assertEquals(1, page.currentEntry().id);

        // Back is handled by the page to leave the category, and the repeated drains let the
        // reload finish. currentEntry goes back to null, and the activity must not be finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        shadowOf(Looper.getMainLooper()).idle();
        idle();
        assertEquals(null, page.currentEntry());
        assertTrue(shown().toString(), shown().contains("apple"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharedPlainTextFillsTheFieldAndIsSearched() throws Exception {
        Intent send = new Intent(context, MainActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "horse");
        // The ACTION_SEND intent reaches the page at start; its EXTRA_TEXT is put into the field
        // and searched.
        start(send);
        idle();

        assertEquals("horse", field().getText().toString());
        assertEquals(Arrays.asList("horse"), shown());
    }

    @Test
    public void aVoiceResultFillsTheFieldAfterTheLanguageChooser() throws Exception {
        start();

        activity.findViewById(IdRes.search_bar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action button opens a popup language chooser with two entries; choosing the second
        // must start the recognizer with the second speech-recognition language.
        PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("language chooser", chooser);
        ListView languages = findList(chooser.getContentView());
        assertEquals(2, languages.getAdapter().getCount());
        languages.performItemClick(languages.getChildAt(1), 1, languages.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();

        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        assertEquals(AppUtils.getSrLang2(activity), speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("gato", "gata")));
        // The result lists "gato" before "gata", and the field takes the first one.
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, result);
        idle();

        assertEquals("gato", field().getText().toString());
        assertEquals(Arrays.asList("gato"), shown());
    }

    private static ListView findList(View view) {
        // Searches depth first for the first ListView in the popup content, returning null when
        // there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pastingOneWordFillsTheFieldAndSeveralOfferAChooser() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The surrounding spaces and newline are trimmed, and a single word fills the field
        // directly without a chooser.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "  sheep\n"));
        start();
        assertTrue(visible(IdRes.search_bar_paste));

        activity.findViewById(IdRes.search_bar_paste).performClick();
        idle();
        assertEquals("sheep", field().getText().toString());

        // "cat\tdog cat" splits on tab and space into three words, yet the chooser lists two, with
        // dog at index 1, so the repeated cat appears once.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "cat\tdog cat"));
        activity.findViewById(IdRes.search_bar_paste).performClick();
        AlertDialog chooser = latestAlert();
        ListView words = chooser.getListView();
        assertEquals(2, words.getAdapter().getCount());
        assertEquals("dog", words.getAdapter().getItem(1).toString());
        words.performItemClick(words.getChildAt(1), 1, 1);
        idle();
        assertEquals("dog", field().getText().toString());
        assertEquals(Arrays.asList("dog"), shown());
    }

    @Test
    public void theStarAddsAFavoriteAndAsksBeforeRemovingIt() throws Exception {
        start();
        type("sheep");
        View star = row("sheep").findViewById(IdRes.scaleIconId);

        // The first tap adds the favourite without asking; the second asks first, and only the
        // positive button removes it.
        star.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db().getFavoriteItemIds(0, 0).contains(idOf("sheep")));

        star.performClick();
        AlertDialog confirm = latestAlert();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db().getFavoriteItemIds(0, 0).contains(idOf("sheep")));
    }

    @Test
    public void longPressStartsTheActionModeWhoseFavoritesActionAddsTheSelection() throws Exception {
        start();
        type("ch");

        // The long click starts action mode with chair selected; tapping cheese's selection
        // container adds it, so the count and the mode title read 2.
        row("chair").performLongClick();
        row("cheese").findViewById(IdRes.selectionContainerId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page.adapter.getSelectedCount());
        assertTrue(activity.isSearchActionModeActive());

        // actionMode is private, so it is read by reflection to check its title and run its menu.
        Field mode = SearchFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        androidx.appcompat.view.ActionMode actionMode = (androidx.appcompat.view.ActionMode) mode.get(page);
        assertEquals("2", actionMode.getTitle().toString());
        // Running the menu action with id history ends action mode when it is done; after that,
        // both ids must be among the favourites.
        actionMode.getMenu().performIdentifierAction(app.resources.R.id.history, 0);
        waitFor(() -> !activity.isSearchActionModeActive());
        assertTrue(db().getFavoriteItemIds(0, 0).containsAll(Arrays.asList(idOf("chair"), idOf("cheese"))));
    }

    /** Types a new word, adds it with a note in the first category or in a new one typed in the picker, and saves it. */
    private void addWord(String title, String newCategory) throws Exception {
        start();
        type(title);

        activity.findViewById(IdRes.settings_filter).performClick();
        Dialog edit = dialogOf("edit_dialog");
        assertEquals(title, ((TextView) edit.findViewById(IdRes.titleInput)).getText().toString());
        ((TextView) edit.findViewById(IdRes.noteInput)).setText("an animal");
        edit.findViewById(IdRes.categoryPrompt).performClick();
        AlertDialog picker = latestAlert();
        RecyclerView categories = picker.findViewById(IdRes.categoryList);
        // With a new category name, the name is typed into the picker's search and added;
        // otherwise the first category row is clicked, once the layout below has created the rows.
        if (newCategory != null) {
            ((TextView) picker.findViewById(IdRes.categorySearch)).setText(newCategory);
            picker.findViewById(IdRes.categoryAdd).performClick();
        }
        categories.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 1000, 3000);
        if (newCategory == null) categories.getChildAt(0).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(IdRes.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saving opens the new entry; searching its first three letters, such as "zeb" for zebra,
        // must then list only that word.
        assertEquals(idOf(title), openEntryId());
        type(title.substring(0, 3));
        assertEquals(Arrays.asList(title), shown());
    }

    @Test
    public void addNewWordOpensTheEditDialogWhoseSaveOpensTheNewEntry() throws Exception {
        addWord("zebra", null);
    }

    @Test
    public void aWordSavedInANewCategoryIsStoredWithThatCategory() throws Exception {
        addWord("wombat", "Marsupials");
        DictItem wombat = db().getItemDetails(idOf("wombat"), false, true);
        // The stored item's category title must equal the name typed into the picker.
        assertEquals("Marsupials", wombat.categoryItem.title);
    }
}
