/*
 * Tests the main screen under Robolectric on a dictionary that setUp has already prepared. The
 * helpers read the tab titles from the TabLayout, select a tab by its title and fire toolbar menu
 * items the way the toolbar does. Each action is followed by settle(), so that posted and
 * background work finishes before the assertions run. The tests cover the start page remembered
 * across activities, hiding a tab, intents that open an entry, a favourite reaching the Favorites
 * page, the drawer's backup item, the exit prompt after a failed load, and shared text.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.history.MainScreen.idOf;
import static app.history.MainScreen.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.bravolor.description.DescriptionFragment;
import app.donate.TabVisibilityDialog;
import app.history.FavoriteFragment;
import app.history.MainScreen;
import app.resources.IdRes;
import app.search.ui.SearchFragment;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

/** The main screen: its tabs, the page menu, the intents that open an entry, the command relay. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    /**
     * This is the helper that prepare returns. The favourite test reads item details through it.
     */
    private AppDatabaseHelper database;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the splash prepares the shipped dictionary before MainActivity opens
        database = MainScreen.prepare();
    }

    private static List<String> tabTitles(MainActivity activity) {
        TabLayout tabs = activity.findViewById(IdRes.tab_layout);
        List<String> titles = new ArrayList<>();
        // Titles follow the tab order. A tab with no text appears as "null".
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    private static String selectedTab(MainActivity activity) {
        TabLayout tabs = activity.findViewById(IdRes.tab_layout);
        // This assumes a tab is selected. TabLayout reports -1 when no tab is selected, and
        // getTabAt(-1) gives null.
        return String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    private static void selectTab(MainActivity activity, String title) throws InterruptedException {
        TabLayout tabs = activity.findViewById(IdRes.tab_layout);
        // The title must be among the tabs, because indexOf returns -1 for a missing title and the
        // lookup then finds no tab.
        tabs.getTabAt(tabTitles(activity).indexOf(title)).select();
        settle();
    }

    /** Picks an item of the page menu the way the toolbar does. */
    private static void pageMenu(MainActivity activity, int itemId) throws InterruptedException {
        Toolbar toolbar = activity.findViewById(IdRes.toolbar);
        // The item's existence is asserted first, so a missing item fails here rather than making
        // performIdentifierAction quietly return false.
        assertNotNull(toolbar.getMenu().findItem(itemId));
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /**
     * The first activity opens on Search. History is then selected and made the start page through
     * the menu. A second activity built after the first finishes must open on History, which shows
     * that the choice outlives the activity.
     */
    @Test
    public void opensOnTheStartPageSetThroughThePageMenu() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("Search", selectedTab(first));
        selectTab(first, "History");

        pageMenu(first, IdRes.menu_default_page);
        first.finish();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("History", selectedTab(second));
    }

    /** The tab visibility dialog opened through the page menu, and its row with this title. */
    private static View visibilityRow(MainActivity activity, String title) throws InterruptedException {
        pageMenu(activity, IdRes.menu_tab_visibility);
        // The dialog is looked up by the tag it is shown under. The title match below only
        // searches the rows the RecyclerView currently has as children, so the row must be laid
        // out.
        TabVisibilityDialog dialog = (TabVisibilityDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("tab_visibility_fragment_manager");
        RecyclerView rows = ((DragListView) dialog.getDialog().findViewById(IdRes.dragList)).getRecyclerView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView rowTitle = rows.getChildAt(i).findViewById(IdRes.menuTitle);
            if (title.contentEquals(rowTitle.getText())) return rows.getChildAt(i);
        }
        throw new AssertionError(title + " row");
    }

    /**
     * Clicking the row's container toggles the tab, and OK applies the change. Afterwards Training
     * is gone, Favorites is still there and Search stays selected. Reopening the dialog shows
     * Training's switch off.
     */
    @Test
    public void hidingATabInTheVisibilityDialogRemovesIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertTrue(tabTitles(activity).contains("Training"));

        View row = visibilityRow(activity, "Training");
        row.findViewById(IdRes.menuItemContainer).performClick();
        row.getRootView().findViewById(IdRes.buttonOk).performClick();
        settle();

        List<String> titles = tabTitles(activity);
        assertFalse(titles.toString(), titles.contains("Training"));
        assertTrue(titles.toString(), titles.contains("Favorites"));
        assertEquals("Search", selectedTab(activity));
        // opened again, the dialog shows the tab as hidden
        SwitchCompat shown = visibilityRow(activity, "Training").findViewById(IdRes.menuSwitch);
        assertFalse(shown.isChecked());
    }

    private static int shownEntry(MainActivity activity) {
        // The entry is found through the description fragment's tag, and its layout must be
        // visible. The item id is the one in that fragment's arguments.
        Fragment entry = activity.getSupportFragmentManager().findFragmentByTag("description_fragment");
        assertTrue(entry instanceof DescriptionFragment);
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.description_layout).getVisibility());
        return entry.getArguments().getInt("item_id");
    }

    /**
     * Three entries arrive by three routes: a widget launch, a second widget intent delivered
     * through newIntent to the open instance, and a reminder notification. Each must leave the
     * description fragment showing that entry's id.
     */
    @Test
    public void intentsWithAnItemIdOpenThatEntry() throws Exception {
        int apple = idOf("apple"), cat = idOf("cat"), bed = idOf("bed");
        // the widget's row
        Intent widget = new Intent(context, MainActivity.class).setAction("OPEN_ITEM_" + apple)
                .putExtra("item_id", apple).putExtra("FROM_WIDGET", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, widget).setup();
        settle();
        assertEquals(apple, shownEntry(controller.get()));

        // the widget again while the screen is open (CLEAR_TOP | SINGLE_TOP)
        controller.newIntent(new Intent(context, MainActivity.class).setAction("OPEN_ITEM_" + cat)
                .putExtra("item_id", cat).putExtra("FROM_WIDGET", true));
        settle();
        assertEquals(cat, shownEntry(controller.get()));

        // the reminder notification
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("item_id_from_alarm", bed)
                .putExtra("alarm_id", 1).putExtra("FROM_NOTIFICATION", true));
        settle();
        assertEquals(bed, shownEntry(controller.get()));
    }

    @Test
    public void aFavoriteAddedOnTheSearchPageReachesTheFavoritesPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The search fragment is taken by its tag before the tab changes. Favorites is then
        // selected, which makes its fragment findable under "f3".
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        selectTab(activity, "Favorites");
        FavoriteFragment favorites = (FavoriteFragment) activity.getSupportFragmentManager().findFragmentByTag("f3");
        RecyclerView list = favorites.getView().findViewById(IdRes.favoriteList);
        // The adapter is set once the favourites load, so the row count is read only after that.
        MainScreen.waitFor("favorites loaded", () -> list.getAdapter() != null);
        int before = list.getAdapter().getItemCount();

        // Toggling "cat" from the search page must add exactly one row to the already loaded
        // favourites list, for example 2 rows becoming 3.
        search.onFavoriteToggled(database.getItemDetails(idOf("cat"), false, false));
        settle();

        assertEquals(before + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void theDrawersBackupItemOpensTheBackupScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        NavigationView drawer = activity.findViewById(IdRes.navigation_view);

        // The drawer item is fired directly on the menu, and the intent it starts is read from the
        // activity's record of started intents.
        drawer.getMenu().performIdentifierAction(IdRes.nav_backup, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());
        // the list of dictionaries is offered only to the Single app type
        assertEquals(AppUtils.getAppType(activity) == AppUtils.AppType.Single,
                drawer.getMenu().findItem(IdRes.nav_dictionaries).isVisible());
    }

    @Test
    public void aMissingDictionaryTableEndsInTheExitPromptAfterTheNextListLoad() throws Exception {
        MainActivity activity = MainScreen.start();
        // The singleton helper's database loses its favorite table after the screen has started,
        // so only the next list load meets the missing table.
        AppDatabaseHelper.getInstance(activity, null).getWritableDatabase().execSQL("DROP TABLE favorite");

        // Selecting page 3 triggers that load. The latest dialog must then be a showing
        // AlertDialog with the exit message, and its positive button must finish the activity.
        MainScreen.select(activity, 3);

        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("exit prompt shown", shown instanceof androidx.appcompat.app.AlertDialog && shown.isShowing());
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) shown;
        assertEquals(activity.getString(app.resources.StringIds.exitDialogMessage),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    private static Intent shared(String text) {
        // The intent names no component. The first launch adds one through setClass, while
        // newIntent delivers it to the open activity as it is.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void aSecondSharedTextIsSearchedToo() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shared("apple").setClass(context, MainActivity.class)).setup();
        settle();
        TextView field = controller.get().findViewById(IdRes.search_bar_input);
        assertEquals("apple", field.getText().toString());

        // The second share arrives while page 2 is selected. It must bring back the Search tab and
        // replace the field's text with "water".
        MainScreen.select(controller.get(), 2);
        controller.newIntent(shared("water"));
        settle();
        assertEquals("Search", selectedTab(controller.get()));
        field = controller.get().findViewById(IdRes.search_bar_input);
        assertEquals("water", field.getText().toString());
    }
}
