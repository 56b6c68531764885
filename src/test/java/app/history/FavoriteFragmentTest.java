/*
 * Tests the Favorites page. Each entry is favourited by opening it and tapping entry tool 1, then
 * back closes the entry and the list is read row by row. The cases cover newest-first listing and
 * deleting one entry through selection mode. They also cover the sort, reset and delete-all menu
 * items, checked against the database's favourite ids. The last case checks the entry's next tool
 * (8) following the A to Z order of the list the entry was opened from.
 */
package app.history;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.resources.IdRes;

/** The Favorites page (page 3): entries favourited from their entry page. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {

    private MainActivity activity;
    private FavoriteFragment page;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        activity = MainScreen.start();
        page = (FavoriteFragment) MainScreen.select(activity, 3);
        list = page.getView().findViewById(IdRes.favoriteList);
    }

    private void favourite(String title) throws InterruptedException {
        MainScreen.open(activity, title);
        MainScreen.tapEntryTool(activity, 1);
    }

    private java.util.List<String> rows() {
        return MainScreen.texts(list, IdRes.item_title);
    }

    @Test
    public void favouritesFromTwoEntriesAreListedAndSelectionDeleteRemovesOne() throws Exception {
        favourite("apple");
        favourite("cat");
        MainScreen.back(activity);
        // Newest first: cat was favourited after apple.
        assertEquals(Arrays.asList("cat", "apple"), rows());

        MainScreen.longPress(list, IdRes.item_title, "apple");
        MainScreen.action(page, IdRes.actionDelete);
        MainScreen.confirm();

        assertEquals(Arrays.asList("cat"), rows());
        // The ids are read back from the database so the delete is checked in storage, not just in
        // the list.
        assertEquals(Collections.singletonList(MainScreen.idOf("cat")),
                AppDatabaseHelper.getInstance(activity, null).getFavoriteItemIds(0, 0));
    }

    @Test
    public void sortResetAndDeleteAll() throws Exception {
        favourite("bed");
        favourite("cat");
        favourite("apple");
        MainScreen.back(activity);

        MainScreen.menu(activity, IdRes.sortAlphabetical);
        assertEquals(Arrays.asList("apple", "bed", "cat"), rows());
        MainScreen.menu(activity, IdRes.sortReverseAlphabetical);
        assertEquals(Arrays.asList("cat", "bed", "apple"), rows());
        MainScreen.menu(activity, IdRes.resetList);
        // resetList gives apple, cat, bed, which matches neither sort nor the bed, cat, apple
        // order of favouriting.
        assertEquals(Arrays.asList("apple", "cat", "bed"), rows());

        MainScreen.menu(activity, IdRes.deleteAll);
        MainScreen.confirm();
        assertEquals(Collections.emptyList(), rows());
        assertEquals(0, AppDatabaseHelper.getInstance(activity, null).getFavoriteItemIds(0, 0).size());
    }

    @Test
    public void nextOnAnEntryOpenedFromTheListSortedAToZOpensTheNextTitle() throws Exception {
        favourite("bed");
        favourite("cat");
        favourite("apple");
        MainScreen.back(activity);
        MainScreen.menu(activity, IdRes.sortAlphabetical);

        MainScreen.rowOf(list, IdRes.item_title, "bed").performClick();
        MainScreen.settle();
        app.bravolor.description.DescriptionFragment bed = MainScreen.entry(activity);
        MainScreen.tapEntryTool(activity, 8);
        // bed is kept so the wait ends only when the tag resolves to a new fragment. Only then is
        // the title read.
        MainScreen.waitFor("the next entry", () -> MainScreen.entry(activity) != bed);
        assertEquals("cat", ((android.widget.TextView) MainScreen.entry(activity).getView()
                .findViewById(IdRes.titleText)).getText().toString());
    }
}
