/*
 * Shared Robolectric driver for the UI tests. prepare resets AppDatabaseHelper's singleton, its
 * update flag and AppUtils' cache, then waits for the shipped database; start builds MainActivity
 * on top of it. The other helpers act as a user would (select tabs, open entries, tap tools, pick
 * menu items, press back or OK) and end with settle. settle alternates idling the main looper with
 * short sleeps so background threads can post back. Lookups use fragment tags and view ids, and
 * lists are measured and laid out by hand so their rows exist as children.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.resources.IdRes;

/** Test driver: the shipped database prepared, MainActivity started, a page selected. */
public class MainScreen {

    /** Prepares the shipped database as the splash does, then starts the main screen. */
    public static MainActivity start() throws InterruptedException {
        // Each start gets fresh statics and a prepared database rather than those left by an
        // earlier test.
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Drops the app's statics and prepares the shipped database as the splash does; returns it. */
    public static AppDatabaseHelper prepare() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing these lets getInstance start over instead of reusing a helper built for an
        // earlier test's application.
        AppDatabaseHelper.instance = null;
        AppDatabaseHelper.updateInProgress = false;
        AppUtils.clearCache();
        // The anonymous callback writes into single-element arrays that the loop reads. failure
        // stays -1 unless onFailure runs.
        final boolean[] done = {false};
        final int[] failure = {-1};
        AppDatabaseHelper database = AppDatabaseHelper.getInstance(context, new AppDatabaseHelper.ProgressCallback() {
            @Override public void onProgressUpdate(long percent, long current) { }
            @Override public void onChunkReady(long current, int percenChunk) { }
            @Override public void onCompleted() { done[0] = true; }
            @Override public void onCancelled() { done[0] = true; }
            @Override public void onMessage(String message) { }
            @Override public void onFailure(int errorCode) { failure[0] = errorCode; done[0] = true; }
        });
        // Up to 1200 rounds of idle plus a 25 ms sleep, about 30 seconds. Cancellation also sets
        // done and leaves failure at -1, so only onFailure or a timeout fails the asserts.
        for (int i = 0; i < 1200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("database prepared", done[0]);
        assertEquals("no preparation failure", -1, failure[0]);
        return database;
    }

    /** Sets a value the way AppUtils caches it (its valueCache: "app_type", "is_category_mode_enabled" ...). */
    @SuppressWarnings("unchecked")
    public static void cache(String key, Object value) throws ReflectiveOperationException {
        // Reads the static valueCache field by reflection, with a null receiver, and puts the
        // pair. The unchecked cast assumes the field holds a Map.
        java.lang.reflect.Field cache = AppUtils.class.getDeclaredField("valueCache");
        cache.setAccessible(true);
        ((java.util.Map<Object, Object>) cache.get(null)).put(key, value);
    }

    /** Runs the main looper until the condition holds, for about 24 seconds at most. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 1200 rounds of idle plus a 20 ms sleep. The final assert names what was awaited when the
        // condition still fails.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Waits (a minute at most, the clock moving on) for the next screen this one starts. */
    public static android.content.Intent nextScreen(android.app.Activity from) throws InterruptedException {
        android.content.Intent next = null;
        for (int i = 0; i < 1200 && next == null; i++) {
            // idleFor moves the looper clock on 50 ms each round, so delayed posts come due; 1200
            // rounds make about a minute of looper time. The thread sleeps only while nothing has
            // started yet.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) Thread.sleep(10);
        }
        assertTrue("the next screen opens", next != null);
        return next;
    }

    /** Lets background loads (plain threads, executors) finish and their posts run. */
    public static void settle() throws InterruptedException {
        // Eight idle-and-sleep rounds, about 320 ms, give worker threads time to finish and post.
        // The last idle runs whatever they posted during the final sleep.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the tab of this page id, as a tap on it does, and returns its fragment. */
    public static Fragment select(MainActivity activity, int pageId) throws InterruptedException {
        ViewPager2 pager = activity.findViewById(IdRes.view_pager);
        ui.tabs.ViewPageAdapter adapter = (ui.tabs.ViewPageAdapter) pager.getAdapter();
        // A negative index means no tab has this page id.
        int index = adapter.indexOfTabId(pageId);
        assertTrue("page " + pageId + " shown", index >= 0);
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(IdRes.tab_layout);
        tabs.getTabAt(index).select();
        settle();
        return adapter.getFragmentAt(index);
    }

    /** The texts of the view with this id in each row of the list. */
    public static List<String> texts(RecyclerView list, int id) {
        // Measured 1080 by 4000 and laid out so rows become children; rows past 4000 pixels are
        // not bound and are left out. A row without the view adds null, which keeps indexes
        // aligned with children as rowOf needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView t = list.getChildAt(i).findViewById(id);
            out.add(t == null ? null : t.getText().toString());
        }
        return out;
    }

    /** The id of the shipped entry with this title. */
    public static int idOf(String title) {
        // A title missing from items_info fails the assert; with duplicate titles, the first row
        // returned wins. try-with-resources closes the cursor.
        try (android.database.Cursor c = AppDatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), null)
                .getReadableDatabase().rawQuery("SELECT ii_i_id FROM items_info WHERE ii_i_title = ?", new String[]{title})) {
            assertTrue(title, c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** Picks this item in the toolbar's options menu (submenus included), as a tap does. */
    public static void menu(MainActivity activity, int itemId) throws InterruptedException {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(IdRes.toolbar);
        android.view.MenuItem item = toolbar.getMenu().findItem(itemId);
        assertTrue("menu item shown", item != null && item.isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** Presses OK on the confirmation dialog the page shows. */
    public static void confirm() throws InterruptedException {
        // Takes the latest dialog Robolectric recorded. It must be a showing AppCompat
        // AlertDialog, so a platform AlertDialog or a dismissed one fails.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("confirmation shown", dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Long-presses the row whose view with this id shows this text. */
    public static void longPress(RecyclerView list, int id, String text) {
        rowOf(list, id, text).performLongClick();
    }

    public static View rowOf(RecyclerView list, int id, String text) {
        List<String> shown = texts(list, id);
        // indexOf picks the first row with the text. The index is valid for getChildAt because
        // texts returns one entry per laid-out child.
        int index = shown.indexOf(text);
        assertTrue(text + " in " + shown, index >= 0);
        return list.getChildAt(index);
    }

    /** Opens an entry as a page does when a row is tapped. */
    public static void open(MainActivity activity, String title) throws InterruptedException {
        activity.onRangeSelected(idOf(title), -1);
        settle();
    }

    /** Picks this item of the selection (action) mode the page opened on a long press. */
    public static void action(Fragment page, int itemId) throws Exception {
        // getDeclaredField looks only at the page's own class, so the field must be declared there
        // and not in a superclass.
        java.lang.reflect.Field field = page.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        androidx.appcompat.view.ActionMode mode = (androidx.appcompat.view.ActionMode) field.get(page);
        assertTrue("selection mode open", mode != null);
        android.view.MenuItem item = mode.getMenu().findItem(itemId);
        assertTrue("action shown", item != null && item.isVisible());
        ((androidx.appcompat.view.menu.MenuBuilder) mode.getMenu()).performItemAction(item, 0);
        settle();
    }

    /** The entry shown over the pages. */
    public static app.bravolor.description.DescriptionFragment entry(MainActivity activity) {
        return (app.bravolor.description.DescriptionFragment)
                activity.getSupportFragmentManager().findFragmentByTag("description_fragment");
    }

    /** Taps the entry's toolbar item with this id (1 favourite, 3 note ...). */
    public static void tapEntryTool(MainActivity activity, int toolId) throws InterruptedException {
        // If no entry is open, entry returns null and this throws a NullPointerException.
        entry(activity).onItemTap(new app.dictionary.SettingItem(toolId), null);
        settle();
    }

    /** Back, as the system button: closes the entry panel. */
    public static void back(MainActivity activity) throws InterruptedException {
        // Going through the dispatcher runs registered back callbacks first, as the system button
        // does.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    /** Turns history recording on with the switch of the History page's bar. */
    public static void recordHistory(MainActivity activity) throws InterruptedException {
        Fragment history = select(activity, 2);
        ((android.widget.CompoundButton) history.getView().findViewById(IdRes.historyDisabledSwitch)).setChecked(true);
        settle();
    }

    /** A dialog fragment the app showed under this tag. */
    public static <T extends Fragment> T shown(MainActivity activity, String tag) {
        // The cast is unchecked; a wrong T surfaces as a ClassCastException only where the caller
        // uses the result.
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " shown", fragment != null);
        return fragment;
    }

    /** Writes a note on the open entry through its note tool (NoteEditDialog) and saves it. */
    public static void writeNote(MainActivity activity, String text) throws InterruptedException {
        tapEntryTool(activity, 3);
        androidx.fragment.app.DialogFragment dialog = shown(activity, "note_manager");
        // Inputs are looked up in the dialog's own window, where a dialog fragment's views live.
        View view = dialog.getDialog().getWindow().getDecorView();
        ((android.widget.EditText) view.findViewById(IdRes.note_input)).setText(text);
        view.findViewById(IdRes.save_button).performClick();
        settle();
    }
}
