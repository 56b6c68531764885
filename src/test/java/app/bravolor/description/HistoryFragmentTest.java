/*
 * Drives the History page through MainScreen helpers. Each test opens dictionary entries by title
 * so they are recorded, returns to the list and reads the row titles back. The tests then check
 * ordering, refresh, tab switching, age-based deletion, sort orders, the recording switch and the
 * selection actions. setUp must run first: it starts the activity and calls
 * MainScreen.recordHistory before selecting page 2. It also keeps the History fragment and its
 * RecyclerView in fields that the tests and rows() share.
 */
package app.bravolor.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.history.MainScreen;
import app.resources.IdRes;

/** The History page (page 2) of the main screen, over the shipped dictionary. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private MainActivity activity;
    private HistoryFragment page;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        activity = MainScreen.start();
        MainScreen.recordHistory(activity);
        page = (HistoryFragment) MainScreen.select(activity, 2);
        list = page.getView().findViewById(IdRes.historyList);
    }

    /**
     * Reads the visible titles top to bottom from whatever RecyclerView the list field holds, so a
     * test that gets a new page view must reassign list first.
     */
    private java.util.List<String> rows() {
        return MainScreen.texts(list, IdRes.historyTitle);
    }

    @Test
    public void openedEntriesAreListedNewestFirstAlsoAfterRefresh() throws Exception {
        MainScreen.open(activity, "apple");
        MainScreen.open(activity, "cat");
        MainScreen.back(activity);

        // cat was opened last, so it leads, and the same order must hold again after the refresh
        // menu item.
        assertEquals(Arrays.asList("cat", "apple"), rows());
        MainScreen.menu(activity, IdRes.historyRefresh);
        assertEquals(Arrays.asList("cat", "apple"), rows());
    }

    @Test
    public void entriesOpenedFromTheSearchPageAreListedWhenTheTabIsSelectedAgain() throws Exception {
        // Switching to page 1 first means both entries are opened while History is not the
        // selected tab.
        MainScreen.select(activity, 1);
        MainScreen.open(activity, "apple");
        MainScreen.open(activity, "cat");
        MainScreen.back(activity);

        // Selecting page 2 again can give a new fragment view, so list is fetched afresh before
        // rows() reads it.
        list = MainScreen.select(activity, 2).getView().findViewById(IdRes.historyList);
        assertEquals(Arrays.asList("cat", "apple"), rows());
    }

    @Test
    public void deleteOlderThanAnHourRemovesOnlyTheOldRow() throws Exception {
        AppDatabaseHelper db = AppDatabaseHelper.getInstance(activity, null);
        // The row for bed is written straight to the database with a time in epoch seconds two
        // hours back (now/1000 - 7200). That puts it past the one-hour cut, while apple and cat
        // are fresh.
        db.insertHistory(MainScreen.idOf("bed"), (int) (System.currentTimeMillis() / 1000) - 2 * 3600);
        MainScreen.open(activity, "apple");
        MainScreen.open(activity, "cat");
        MainScreen.back(activity);
        // Refresh is needed to show the row inserted outside the page; being oldest, bed sorts
        // last.
        MainScreen.menu(activity, IdRes.historyRefresh);
        assertEquals(Arrays.asList("cat", "apple", "bed"), rows());

        // The hour deletion asks for confirmation, and only after confirm() does the list drop
        // bed.
        MainScreen.menu(activity, IdRes.historyDeleteHour);
        MainScreen.confirm();

        assertEquals(Arrays.asList("cat", "apple"), rows());
    }

    @Test
    public void sortOrdersReorderTheList() throws Exception {
        // cat first, then apple twice and bed, so each sort order gives a distinct list: order 3
        // is ascending by title and order 2 descending.
        MainScreen.open(activity, "cat");
        MainScreen.open(activity, "apple");
        MainScreen.open(activity, "bed");
        MainScreen.open(activity, "apple");
        MainScreen.back(activity);

        MainScreen.menu(activity, IdRes.historySortOrder3);
        assertEquals(Arrays.asList("apple", "bed", "cat"), rows());
        MainScreen.menu(activity, IdRes.historySortOrder2);
        assertEquals(Arrays.asList("cat", "bed", "apple"), rows());
        MainScreen.menu(activity, IdRes.historySortOrder4);
        // Only the head is checked for order 4; apple is the one entry opened more than once.
        assertEquals("apple", rows().get(0));
    }

    @Test
    public void switchedOffHistoryRecordsNothingAndShowsTheBar() throws Exception {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(IdRes.toolbar);
        // The switch lives in the toolbar menu item's action view, not in the page layout, and
        // starts checked.
        SwitchCompat menuSwitch = toolbar.getMenu().findItem(IdRes.historySwitchItem).getActionView()
                .findViewById(IdRes.historySwitch);
        assertTrue(menuSwitch.isChecked());
        menuSwitch.setChecked(false);
        MainScreen.settle();
        MainScreen.open(activity, "apple");
        MainScreen.back(activity);

        assertEquals(View.VISIBLE, page.getView().findViewById(IdRes.historyDisabledBar).getVisibility());
        // Nothing was recorded while the switch was off, so the stored history is empty.
        assertEquals(0, AppDatabaseHelper.getInstance(activity, null).getHistory(0, 0).size());
    }

    @Test
    public void selectionDeleteRemovesTheSelectedRowAndFavouriteAddsToFavorites() throws Exception {
        MainScreen.open(activity, "apple");
        MainScreen.open(activity, "cat");
        MainScreen.back(activity);

        // A long press on the row titled apple starts selection, and the next action applies to
        // the selected row.
        MainScreen.longPress(list, IdRes.historyTitle, "apple");
        MainScreen.action(page, IdRes.actionFavorite);
        assertTrue(AppDatabaseHelper.getInstance(activity, null).getFavoriteItemIds(0, 0).contains(MainScreen.idOf("apple")));

        MainScreen.longPress(list, IdRes.historyTitle, "cat");
        MainScreen.action(page, IdRes.actionDelete);
        MainScreen.confirm();
        assertEquals(Arrays.asList("apple"), rows());
        // Refreshing shows the deletion reached the stored history, not only the adapter.
        MainScreen.menu(activity, IdRes.historyRefresh);
        assertEquals(Arrays.asList("apple"), rows());
    }
}
