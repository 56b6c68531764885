/*
 * Shared static helpers for the Robolectric training tests, pulled in by static import. They
 * prepare the database and favourites, build MainActivity, and switch its ViewPager2 to a tab
 * chosen by page id. They find the setup dialog, press its start button, and then look up the
 * session fragment the activity placed in its container. Robolectric only runs posted work when
 * the main looper is driven, so most actions end with idle or idleFor. The list helpers force a
 * measure and layout so that RecyclerView binds its rows before they are read.
 */
package app.quiz.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.history.MainScreen;
import app.resources.IdRes;
import ui.tabs.ViewPageAdapter;

/** Starts MainActivity on the shipped database and drives the pages and dialogs the way a user does. */
public final class TrainingHost {

    private TrainingHost() { }

    /** A fresh shipped database, prepared as on the first start. */
    public static AppDatabaseHelper openDatabase() throws InterruptedException {
        return MainScreen.prepare();
    }

    public static int idOf(AppDatabaseHelper helper, String title) {
        // Looks up the id by exact title; when no row matches, the assertion fails with the title
        // as its message, and when titles repeat, the first row the cursor yields wins.
        // try-with-resources closes the cursor.
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT ii_i_id FROM items_info WHERE ii_i_title = ?", new String[]{title})) {
            assertTrue(title, c.moveToFirst());
            return c.getInt(0);
        }
    }

    public static String titleOf(AppDatabaseHelper helper, int id) {
        return helper.getItemDetails(id, false, false).title;
    }

    /** Marks the words as favourites, in this order (the last one is the newest). */
    public static void favorite(AppDatabaseHelper helper, String... titles) {
        // Each title is toggled rather than set, so a word that is already a favourite would be
        // unmarked; the calls run in argument order.
        for (String title : titles)
            helper.toggleFavorite(idOf(helper, title), false);
    }

    public static MainActivity startOnPage(int pageId) {
        // setup() takes the activity through create, start and resume, so its views and pager
        // exist when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager2 pager = activity.findViewById(IdRes.view_pager);
        // A negative index means the page id is not a tab, which the assertion reports.
        // setCurrentItem without smooth scroll switches at once, and idle lets the page fragment
        // get created.
        int index = ((ViewPageAdapter) pager.getAdapter()).indexOfTabId(pageId);
        assertTrue("page " + pageId + " is a tab", index >= 0);
        pager.setCurrentItem(index, false);
        idle();
        return activity;
    }

    public static Fragment page(MainActivity activity, int pageId) {
        ViewPager2 pager = activity.findViewById(IdRes.view_pager);
        ViewPageAdapter adapter = (ViewPageAdapter) pager.getAdapter();
        // There is no tab check here; callers pass page ids already opened with startOnPage.
        return adapter.getFragmentAt(adapter.indexOfTabId(pageId));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static TrainingSetupDialog setupDialog(MainActivity activity) {
        // Idling first commits the dialog shown by the preceding menu click or card tap, so the
        // "set_manager" tag lookup can find it.
        idle();
        TrainingSetupDialog dialog = (TrainingSetupDialog) activity.getSupportFragmentManager().findFragmentByTag("set_manager");
        assertNotNull("the setup dialog is shown", dialog);
        return dialog;
    }

    /** Presses the dialog's start button and returns what went into the host's container. */
    public static Fragment start(MainActivity activity, TrainingSetupDialog dialog) {
        dialog.getDialog().findViewById(IdRes.start_button).performClick();
        idle();
        // When the dialog refuses to start, this returns null; callers assert on that to test the
        // refusal.
        return session(activity);
    }

    public static Fragment session(MainActivity activity) {
        Fragment session = activity.getSupportFragmentManager().findFragmentByTag(activity.getSessionFragmentTag());
        // A session that is found must sit in the activity's container, which is checked by
        // comparing container ids.
        if (session != null)
            assertEquals(activity.getContainer().getId(), session.getId());
        return session;
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /** The rows a list shows, laid out so the recycler binds them. */
    public static List<View> rows(RecyclerView list) {
        // An exact 1080 × 4000 px measure and layout make the recycler create and bind every row
        // that fits; rows beyond that height are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** The texts of the views with this id in each row. */
    public static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list))
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    /** The first view under root whose text is the given one. */
    public static View withText(View root, String text) {
        // Searches depth first, parent before children and in child order; returns null when no
        // TextView text matches exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
