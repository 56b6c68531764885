/*
 * Opens the entry page through MainActivity under Robolectric, on the dictionary that
 * MainScreen.prepare sets up, in the ways the app opens it: from an intent, from a chosen range,
 * and from its neighbours. It then works each entry tool in turn. The static entry helper waits
 * for a new, fully loaded description page, and each test checks the outcome through that page's
 * views, the started intents or the database helper. Tools are tapped through onItemTap with a
 * SettingItem or through MainScreen.tapEntryTool, and their dialogs are found by the fragment tags
 * passed to MainScreen.shown.
 */
package app.bravolor.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.ClipboardManager;
import android.util.TypedValue;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import app.dictionary.DictItem;
import app.dictionary.SettingItem;
import app.dictionary.SettingItemRegistry;
import bookmark.ThreadItem;
import com.bravolor.mainmodel.helper.SearchFilters;
import com.bravolor.mainmodel.helper.DialogChoicePreference;
import sql.Queries;
import app.resources.IdRes;

/** The entry page opened the ways the app opens it, on the shipped dictionary. */
@RunWith(RobolectricTestRunner.class)
public class DescriptionFragmentTest {

    /**
     * The application context, used for intents and for the settings written before the activity
     * starts.
     */
    private Context context;
    /**
     * Set only by start, so tests that open the screen through MainScreen.start leave it null and
     * tearDown skips it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AppDatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Reads history, favourites and bookmarks straight from the database that the screen uses.
        helper = app.history.MainScreen.prepare();
        SettingItemRegistry.reload(null);
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the activity in the order the lifecycle expects, so it does
        // not outlive the test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start(Intent intent) {
        // setup() runs the activity through create, start and resume, so the fragment that handles
        // the intent is attached when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private DescriptionFragment entry() throws InterruptedException {
        return entry(activity, null);
    }

    /** Waits for the shown entry (other than the one given) to have its description. */
    public static DescriptionFragment entry(MainActivity activity, Fragment previous) throws InterruptedException {
        DescriptionFragment page = null;
        // Tries up to 200 times: each turn runs the pending main-looper work and then sleeps 20
        // ms, so the wait lasts at least about 4 s before it gives up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("description_fragment");
            // The tagged fragment can be missing or of another type while the page is still
            // changing, and both cases count as not yet shown.
            page = f instanceof DescriptionFragment ? (DescriptionFragment) f : null;
            // "previous" is how a caller waits for a new page after moving on. A page object that
            // is already shown is skipped, and so is one whose description or text is still empty.
            if (page != null && page != previous && page.description != null && page.descriptionView.getText().length() > 0)
                return page;
            Thread.sleep(20);
        }
        throw new AssertionError("entry not shown: " + page);
    }

    private int historyCount(int itemId) {
        // COUNT(*) always returns one row, so moveToFirst succeeds and the count is 0 when the
        // item has no visits; try-with-resources closes the cursor.
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM history WHERE hi_i_id = ?", new String[]{String.valueOf(itemId)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void aWidgetIntentShowsTheEntryAndRecordsItInHistory() throws Exception {
        // History is switched on before the activity starts, so the visit that the intent opens is
        // the one counted below.
        AppUtils.saveHistoryStatus(context, true);
        // Item 5 is the entry the assertions expect to be titled "cat".
        Intent intent = new Intent(context, MainActivity.class).putExtra(DictItem.ITEM_ID_KEY, 5);
        start(intent);

        DescriptionFragment page = entry();
        assertEquals("cat", ((TextView) page.getView().findViewById(IdRes.titleText)).getText().toString());
        String text = page.descriptionView.getText().toString();
        assertTrue(text, text.contains("gato") && text.contains("A small furry animal often kept as a pet."));
        assertEquals(1, historyCount(5));
    }

    private String title(DescriptionFragment page) {
        return ((TextView) page.getView().findViewById(IdRes.titleText)).getText().toString();
    }

    private DescriptionFragment open(int itemId) throws InterruptedException {
        start(new Intent(context, MainActivity.class));
        activity.onRangeSelected(itemId, -1);
        return entry();
    }

    @Test
    public void nextAndPreviousOpenTheNeighboursInTheChosenSource() throws Exception {
        int apple = 1, bed = 2, cat = 5;
        // The favourites are added in the order cat, apple, bed, so their added order differs from
        // the title order. With the ascending title sort set below, the list runs apple, bed, cat.
        helper.toggleFavorite(cat, false);
        helper.toggleFavorite(apple, false);
        helper.toggleFavorite(bed, false);
        AppUtils.saveLastDescriptionSource(context, 3); // favorites, by title
        AppUtils.saveFilterPreference(context, "last_favorite_sort_column", "ii_i_title");
        AppUtils.saveFilterPreference(context, "last_favorite_sort_type", Queries.SORT_ASC);
        DescriptionFragment page = open(bed);

        // From bed, the tap with 8 should land on the next title, cat; entry waits for a page
        // other than bed's.
        page.onItemTap(new SettingItem(8), null);
        DescriptionFragment next = entry(activity, page);
        assertEquals("cat", title(next));

        next.onItemTap(new SettingItem(9), null);
        next.onItemTap(new SettingItem(9), null); // a second tap before the page changes is ignored
        // Two steps back from cat would reach apple, so getting "bed" shows that only one of the
        // two taps took effect.
        DescriptionFragment previous = entry(activity, next);
        assertEquals("bed", title(previous));
    }

    @Test
    public void favouriteIsAddedAtOnceAndRemovedAfterConfirming() throws Exception {
        DescriptionFragment page = open(5);
        // Uses the instance in page.items, not the new SettingItem made for the lookup, so
        // isEnabled reflects the state the page keeps.
        DialogChoicePreference favourite = (DialogChoicePreference) page.items.get(page.items.indexOf(new SettingItem(1)));

        // Adding needs no dialog: the id is in the favourites right after the tap.
        page.onItemTap(favourite, null);
        assertTrue(helper.getFavoriteItemIds(0, 0).contains(5));
        assertTrue(favourite.isEnabled());

        // The second tap only opens a confirmation, and the favourite goes only after the positive
        // button is pressed and the looper has run.
        page.onItemTap(favourite, null);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!helper.getFavoriteItemIds(0, 0).contains(5));
        assertTrue(!favourite.isEnabled());
    }

    @Test
    public void textSizeShareAndCopyFollowTheirSettings() throws Exception {
        DescriptionFragment page = open(5);
        float size = page.descriptionView.getTextSize();
        page.onItemTap(new SettingItem(12), null);
        // The tap grows the text by one unit; the size is checked on the view and in the saved
        // setting, with a float tolerance of 0.01.
        assertEquals(size + 1, page.descriptionView.getTextSize(), 0.01);
        assertEquals(size + 1, AppUtils.getDescriptionTextSize(activity), 0.01);

        page.onItemTap(new SettingItem(4), null);
        // Sharing starts a chooser, and the text is read from the intent that the chooser wraps in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("A small furry animal"));

        // the copy mode dialog: "Word and description"
        page.onHelpClicked(new SettingItem(16));
        shadowOf(Looper.getMainLooper()).idle();
        ListView modes = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the first mode before copying, so the clip is the title, a newline and then the
        // description, as checked below.
        shadowOf(modes).performItemClick(0);
        page.onItemTap(new SettingItem(16), null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("cat\n") && copied.contains("A small furry animal"));
    }

    @Test
    public void theEntryShowsItsCategoryOnItsSourceButtonAndInTheSharedText() throws Exception {
        DescriptionFragment page = open(5);
        // The source button shows the category of entry 5.
        assertEquals("Animals / Animales", ((TextView) page.getView().findViewById(IdRes.sourceText)).getText().toString());
        page.onItemTap(new SettingItem(4), null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text puts the title first, then the category, a blank line and the
        // description.
        assertTrue(shared, shared.startsWith("cat\nAnimals / Animales\n\n"));
    }

    /** The shown entry's note panel text ("" when neither panel shows). */
    private static String noteShown(DescriptionFragment page) {
        // Checks the first panel before the second and returns the text of the first visible one,
        // read from its first child.
        for (int panel : new int[]{IdRes.firstNotePanel, IdRes.secondNotePanel}) {
            android.view.ViewGroup v = page.getView().findViewById(panel);
            if (v.getVisibility() == android.view.View.VISIBLE) return ((TextView) v.getChildAt(0)).getText().toString();
        }
        return "";
    }

    @Test
    public void aNoteWrittenOnTheEntryShowsThereAndItsPanelOpensTheEditorToDeleteIt() throws Exception {
        // This local activity hides the field, so controller stays null and tearDown leaves this
        // activity to MainScreen.
        MainActivity activity = app.history.MainScreen.start();
        app.history.MainScreen.open(activity, "apple");
        app.history.MainScreen.writeNote(activity, "a red fruit");
        DescriptionFragment page = app.history.MainScreen.entry(activity);
        // A note of the default type shows in the first panel.
        assertTrue(page.getView().findViewById(IdRes.firstNotePanel).getVisibility() == android.view.View.VISIBLE);
        assertEquals("a red fruit", noteShown(page));

        // the second type moves the note to the second panel
        app.history.MainScreen.tapEntryTool(activity, 3);
        // The note editor is a dialog fragment tagged "note_manager", and its buttons are found
        // through its window's decor view.
        android.view.View editor = ((androidx.fragment.app.DialogFragment) app.history.MainScreen.shown(activity, "note_manager"))
                .getDialog().getWindow().getDecorView();
        ((android.widget.RadioButton) editor.findViewById(IdRes.second_type_button)).setChecked(true);
        editor.findViewById(IdRes.save_button).performClick();
        app.history.MainScreen.settle();
        assertTrue(page.getView().findViewById(IdRes.secondNotePanel).getVisibility() == android.view.View.VISIBLE);
        assertEquals("a red fruit", noteShown(page));

        // A long press on the panel opens the same editor again, this time for the note that
        // already exists.
        page.getView().findViewById(IdRes.secondNotePanel).performLongClick();
        app.history.MainScreen.settle();
        editor = ((androidx.fragment.app.DialogFragment) app.history.MainScreen.shown(activity, "note_manager"))
                .getDialog().getWindow().getDecorView();
        editor.findViewById(IdRes.delete_button).performClick();
        app.history.MainScreen.confirm();
        assertEquals("", noteShown(page));
        // Opening apple again checks that the note was deleted, not just hidden on the page shown.
        app.history.MainScreen.open(activity, "apple");
        assertEquals("", noteShown(app.history.MainScreen.entry(activity)));
    }

    /** The search page's entry titles for this text. */
    private static java.util.List<String> searched(MainActivity activity, String text) throws InterruptedException {
        // Leaves the entry and goes to page 1, where typing into the search bar and settling fills
        // the results list.
        app.history.MainScreen.back(activity);
        app.history.MainScreen.select(activity, 1);
        ((TextView) activity.findViewById(IdRes.search_bar_input)).setText(text);
        app.history.MainScreen.settle();
        java.util.List<String> titles = app.history.MainScreen.texts(activity.findViewById(IdRes.settings_recycler), IdRes.titleId);
        // Null titles are dropped so that only rows with a title are compared.
        titles.removeIf(t -> t == null);
        return titles;
    }

    /** Opens the entry's edit tool (ItemEditDialog) and returns its view. */
    private static android.view.View editTool(MainActivity activity) throws InterruptedException {
        // Tool 10 is the one whose tap opens the dialog tagged "show_edit_manager".
        app.history.MainScreen.tapEntryTool(activity, 10);
        return ((androidx.fragment.app.DialogFragment) app.history.MainScreen.shown(activity, "show_edit_manager"))
                .getDialog().getWindow().getDecorView();
    }

    @Test
    public void aWordAddedFromTheSelectionIsFoundEditedAndRestoredToItsOwnText() throws Exception {
        MainActivity activity = app.history.MainScreen.start();
        app.history.MainScreen.open(activity, "cat");
        DescriptionFragment page = entry(activity, null);
        String text = page.descriptionView.getText().toString();
        // "furry" is five characters long, so the selection runs from at to at + 5.
        int at = text.indexOf("furry");
        android.text.Selection.setSelection((android.text.Spannable) page.descriptionView.getText(), at, at + 5);
        // Starts the action mode with the view's own selection callback, so its menu holds the
        // add-word action.
        android.view.ActionMode mode = page.descriptionView.startActionMode(page.descriptionView.getCustomSelectionActionModeCallback());
        mode.getMenu().performIdentifierAction(IdRes.actionAddWord, 0);
        app.history.MainScreen.settle();
        android.view.View add = ((androidx.fragment.app.DialogFragment) app.history.MainScreen.shown(activity, "show_add_manager"))
                .getDialog().getWindow().getDecorView();
        // The add dialog takes its title from the selected text.
        assertEquals("furry", ((TextView) add.findViewById(IdRes.titleInput)).getText().toString());
        ((TextView) add.findViewById(IdRes.noteInput)).setText("peludo");
        add.findViewById(IdRes.categoryPrompt).performClick();
        app.history.MainScreen.settle();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView categories = picker.findViewById(IdRes.categoryList);
        app.history.MainScreen.texts(categories, IdRes.categoryList);
        // Picks the first category in the picker list, then confirms it with the positive button.
        categories.getChildAt(0).performClick();
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        app.history.MainScreen.settle();
        add.findViewById(IdRes.saveButton).performClick();
        // Saving opens the new word's own page, which entry tells apart from cat's page.
        DescriptionFragment furry = entry(activity, page);
        assertEquals("furry", title(furry));
        assertEquals(java.util.Arrays.asList("furry"), searched(activity, "furr"));

        app.history.MainScreen.open(activity, "furry");
        android.view.View edit = editTool(activity);
        assertEquals("peludo", ((TextView) edit.findViewById(IdRes.noteInput)).getText().toString());
        // The restore button is hidden while the word still has the text it was added with.
        assertTrue(edit.findViewById(IdRes.restoreButton).getVisibility() != android.view.View.VISIBLE);
        ((TextView) edit.findViewById(IdRes.noteInput)).setText("peludo, velludo");
        // Keeps the page as it is before saving, so the wait after saving can tell the reloaded
        // page apart.
        furry = app.history.MainScreen.entry(activity);
        edit.findViewById(IdRes.saveButton).performClick();
        DescriptionFragment edited = entry(activity, furry); // the page reloads itself
        assertTrue(edited.descriptionView.getText().toString().contains("velludo"));

        edit = editTool(activity);
        edit.findViewById(IdRes.restoreButton).performClick();
        app.history.MainScreen.confirm();
        // Restoring brings back "peludo", the text the word was added with, not the edited one.
        String restored = entry(activity, edited).descriptionView.getText().toString();
        assertTrue(restored, restored.contains("peludo") && !restored.contains("velludo"));
        // Restoring leaves the title alone, so the search still finds the word.
        assertEquals(java.util.Arrays.asList("furry"), searched(activity, "furr"));
    }

    /** Puts a link to this url over the editor's text from..to through the link tool. */
    private static void link(android.view.View edit, int from, int to, String url) throws InterruptedException {
        ((android.widget.EditText) edit.findViewById(IdRes.noteInput)).setSelection(from, to);
        // The selection must be set first, because the link tool acts on the selected text.
        edit.findViewById(IdRes.linkButton).performClick();
        app.history.MainScreen.settle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(IdRes.linkInput)).setText(url);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        app.history.MainScreen.settle();
    }

    @Test
    public void theEditorsToolsMarkTheTextAndItsLinksOpenAnEntryOrTheBrowser() throws Exception {
        MainActivity activity = app.history.MainScreen.start();
        app.history.MainScreen.open(activity, "cat");
        DescriptionFragment page = entry(activity, null);
        android.view.View edit = editTool(activity);
        android.widget.EditText input = edit.findViewById(IdRes.noteInput);
        input.setText("big dog web");
        // Selects "big" for the bold tool.
        input.setSelection(0, 3);
        edit.findViewById(IdRes.boldButton).performClick();
        // After bold the text is "<b>big</b> dog web": the tags and "big" take up indices 0 to 9
        // and the space index 10, so 11 to 14 covers "dog".
        link(edit, 11, 14, "dog");
        // The first link added markup before "web", so its place is found again rather than
        // counted by hand.
        int web = input.getText().toString().lastIndexOf("web");
        link(edit, web, web + 3, "https://example.org/");
        assertEquals("<b>big</b> <a href=\"dog\">dog</a> <a href=\"https://example.org/\">web</a>", input.getText().toString());
        edit.findViewById(IdRes.saveButton).performClick();

        DescriptionFragment edited = entry(activity, page);
        android.text.Spanned text = (android.text.Spanned) edited.descriptionView.getText();
        // The page shows the text without the markup, so in "big dog web" the bold runs over 0 to
        // 3, "dog" over 4 to 7 and "web" over 8 to 11.
        assertEquals("big dog web", text.toString().trim());
        android.text.style.StyleSpan[] bold = text.getSpans(0, 3, android.text.style.StyleSpan.class);
        assertTrue(bold.length == 1 && bold[0].getStyle() == android.graphics.Typeface.BOLD);
        // The link on "web" starts an activity with the URL as its data.
        text.getSpans(8, 11, android.text.style.ClickableSpan.class)[0].onClick(edited.descriptionView);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().equals("https://example.org/"));
        // The link on "dog", whose target is not a URL, opens the entry of that title.
        text.getSpans(4, 7, android.text.style.ClickableSpan.class)[0].onClick(edited.descriptionView);
        assertEquals("dog", title(entry(activity, edited)));
    }

    /** The source chosen in WordGeneratorDialog is static: the next test starts from AUTO again. */
    @After
    public void resetChosenSource() {
        // Runs after every test, as tearDown does.
        SearchFilters.reset();
    }

    @Test
    public void randomOpensAnEntryOfTheSourceChosenInItsDialog() throws Exception {
        MainActivity activity = app.history.MainScreen.start();
        app.history.MainScreen.open(activity, "cat");
        // Only cat gets a note, so a source made of notes alone leaves cat as the one possible
        // random pick.
        app.history.MainScreen.writeNote(activity, "an animal");
        app.history.MainScreen.open(activity, "apple");
        DescriptionFragment page = entry(activity, null);
        page.onHelpClicked(new SettingItem(6));
        app.history.MainScreen.settle();
        android.view.View sources = ((androidx.fragment.app.DialogFragment) app.history.MainScreen.shown(activity, "word_generator_manager"))
                .getDialog().getWindow().getDecorView();
        // "All" is unchecked only if it is checked, so that after this the note row is the one
        // source chosen.
        if (((android.widget.CheckBox) sources.findViewById(IdRes.all_check_box)).isChecked())
            sources.findViewById(IdRes.all_row).performClick();
        sources.findViewById(IdRes.note_row).performClick();
        sources.findViewById(IdRes.button_apply).performClick();
        app.history.MainScreen.settle();

        // Tapping the random tool now uses the sources applied in the dialog, so cat, which is not
        // the page shown, is opened.
        page.onItemTap(new SettingItem(6), null);
        assertEquals("cat", title(entry(activity, page)));
    }

    @Test
    public void theHistoryToolListsTheVisitsOfThisEntryOnly() throws Exception {
        MainActivity activity = app.history.MainScreen.start();
        // Visits cat once and apple twice, so a dialog that showed every visit would hold more
        // rows than apple's count.
        app.history.MainScreen.recordHistory(activity);
        app.history.MainScreen.open(activity, "cat");
        app.history.MainScreen.open(activity, "apple");
        app.history.MainScreen.open(activity, "apple");
        app.history.MainScreen.tapEntryTool(activity, 14);
        android.view.View dialog = ((androidx.fragment.app.DialogFragment) app.history.MainScreen.shown(activity, "history_manager"))
                .getDialog().getWindow().getDecorView();
        androidx.recyclerview.widget.RecyclerView rows = dialog.findViewById(IdRes.historyList);
        // The dialog's rows must equal apple's rows in the history table, which leaves out cat's
        // visit.
        assertEquals(historyCount(idOf("apple")), rows.getAdapter().getItemCount());
        assertTrue(rows.getAdapter().getItemCount() > 0 && dialog.findViewById(IdRes.historyEmpty).getVisibility() != android.view.View.VISIBLE);
    }

    private static int idOf(String title) {
        return app.history.MainScreen.idOf(title);
    }

    @Test
    public void theBookmarkToolPutsTheEntryInANewBookmark() throws Exception {
        MainActivity activity = app.history.MainScreen.start();
        app.history.MainScreen.open(activity, "cat");
        app.history.MainScreen.tapEntryTool(activity, 2);
        android.view.View form = ((androidx.fragment.app.DialogFragment) app.history.MainScreen.shown(activity, "bookmark_dialog"))
                .getDialog().getWindow().getDecorView();
        ((TextView) form.findViewById(IdRes.titleInput)).setText("Pets");
        // Adds a new bookmark named "Pets" and confirms it; the checks that follow need exactly
        // one bookmark that holds only cat.
        form.findViewById(IdRes.addButton).performClick();
        form.findViewById(IdRes.confirmButton).performClick();
        app.history.MainScreen.settle();
        java.util.List<ThreadItem> bookmarks = helper.getAllBookmarks();
        assertEquals(1, bookmarks.size());
        assertEquals("Pets", bookmarks.get(0).title);
        assertEquals(idOf("cat"), ((DictItem) helper.getItemsByBookmark(bookmarks.get(0).id).get(0)).id);
        assertEquals(1, helper.getItemsByBookmark(bookmarks.get(0).id).size());
    }

    @Test
    public void aToolTakenOffTheToolbarIsOfferedInTheMorePopup() throws Exception {
        MainActivity activity = app.history.MainScreen.start();
        app.history.MainScreen.open(activity, "cat");
        app.history.MainScreen.tapEntryTool(activity, 15);
        androidx.fragment.app.DialogFragment manager = app.history.MainScreen.shown(activity, "description_toolbar_manager");
        androidx.recyclerview.widget.RecyclerView rows = ((com.woxthebox.draglistview.DragListView) manager.getDialog()
                .findViewById(IdRes.dragList)).getRecyclerView();
        rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 4000);
        rows.findViewHolderForAdapterPosition(3).itemView.findViewById(IdRes.itemLayout).performClick(); // share
        // Saving the toolbar layout is what moves the tool off the toolbar.
        manager.getDialog().findViewById(IdRes.saveButton).performClick();
        app.history.MainScreen.settle();

        DescriptionFragment page = app.history.MainScreen.entry(activity);
        page.getView().findViewById(IdRes.moreButton).performClick();
        android.view.Menu more = page.popupMenu.getMenu();
        // Menu ids follow the SettingItem ids, so 4 is the share tool tapped earlier in this
        // class, and 1, which stays on the toolbar, is not offered.
        assertTrue("share offered", more.findItem(4) != null);
        assertTrue(more.findItem(1) == null); // still on the toolbar
        // Running the menu item has the same effect as the share tool, and starts the chooser
        // checked below.
        more.performIdentifierAction(4, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("A small furry animal"));
    }

    @Test
    public void theSelectionMenuSharesTheSelectedText() throws Exception {
        MainActivity activity = app.history.MainScreen.start();
        app.history.MainScreen.open(activity, "cat");
        DescriptionFragment page = entry(activity, null);
        int at = page.descriptionView.getText().toString().indexOf("furry animal");
        // "furry animal" is 12 characters long, and only that part is shared, without the rest of
        // the description.
        android.text.Selection.setSelection((android.text.Spannable) page.descriptionView.getText(), at, at + 12);
        android.view.ActionMode mode = page.descriptionView.startActionMode(page.descriptionView.getCustomSelectionActionModeCallback());
        mode.getMenu().performIdentifierAction(IdRes.actionShare, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("furry animal", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The speech engine the entry made last, once its start-up has been reported. */
    private static org.robolectric.shadows.ShadowTextToSpeech lastEngine() throws InterruptedException {
        // Works on the last engine that was made, so after each speak tap it must be called again
        // to reach the new one.
        org.robolectric.shadows.ShadowTextToSpeech engine = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports a successful start-up by hand, so the entry goes on to set the language and
        // speak.
        engine.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the language is set 50 ms later
        return engine;
    }

    @Test
    public void speakToolsReadTheTitleInItsLanguageAndTheDescriptionInTheOther() throws Exception {
        // Both languages are made available, so the engines can switch to English for the title
        // and to Spanish for the description.
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("en", "US"));
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("es", "ES"));
        MainActivity activity = app.history.MainScreen.start();
        app.history.MainScreen.open(activity, "cat");
        DescriptionFragment page = entry(activity, null);
        app.history.MainScreen.tapEntryTool(activity, 5);
        org.robolectric.shadows.ShadowTextToSpeech english = lastEngine();
        // Tool 5 speaks only the title, in English.
        assertEquals(java.util.Arrays.asList("cat"), english.getSpokenTextList());
        assertEquals("en", english.getCurrentLanguage().getLanguage());

        app.history.MainScreen.tapEntryTool(activity, 7);
        org.robolectric.shadows.ShadowTextToSpeech spanish = lastEngine();
        assertEquals("es", spanish.getCurrentLanguage().getLanguage());
        // Tool 7 speaks the whole description text in one call, in Spanish.
        assertEquals(java.util.Arrays.asList(page.descriptionView.getText().toString()), spanish.getSpokenTextList());
    }
}
