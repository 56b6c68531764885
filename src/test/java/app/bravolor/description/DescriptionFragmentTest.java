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

    private Context context;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AppDatabaseHelper helper;

    /** Copies the shipped dictionary the way the splash screen has it done before MainActivity. */
    public static AppDatabaseHelper prepareDatabase(Context context) throws InterruptedException {
        final boolean[] done = {false};
        AppDatabaseHelper helper = AppDatabaseHelper.getInstance(context, new AppDatabaseHelper.ProgressCallback() {
            @Override public void onProgressUpdate(long percent, long current) { }
            @Override public void onChunkReady(long current, int percenChunk) { }
            @Override public void onCompleted() { done[0] = true; }
            @Override public void onCancelled() { done[0] = true; }
            @Override public void onMessage(String message) { }
            @Override public void onFailure(int errorCode) { done[0] = true; }
        });
        for (int i = 0; i < 1200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("database prepared", done[0]);
        return helper;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppDatabaseHelper.instance = null;
        AppDatabaseHelper.updateInProgress = false;
        AppUtils.clearCache();
        helper = prepareDatabase(context);
        SettingItemRegistry.reload(null);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private DescriptionFragment entry() throws InterruptedException {
        return entry(activity, null);
    }

    /** Waits for the shown entry (other than the one given) to have its description. */
    public static DescriptionFragment entry(MainActivity activity, Fragment previous) throws InterruptedException {
        DescriptionFragment page = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("description_fragment");
            page = f instanceof DescriptionFragment ? (DescriptionFragment) f : null;
            if (page != null && page != previous && page.description != null && page.descriptionView.getText().length() > 0)
                return page;
            Thread.sleep(20);
        }
        throw new AssertionError("entry not shown: " + page);
    }

    private int historyCount(int itemId) {
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM history WHERE hi_i_id = ?", new String[]{String.valueOf(itemId)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void aWidgetIntentShowsTheEntryAndRecordsItInHistory() throws Exception {
        AppUtils.saveHistoryStatus(context, true);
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
        helper.toggleFavorite(cat, false);
        helper.toggleFavorite(apple, false);
        helper.toggleFavorite(bed, false);
        AppUtils.saveLastDescriptionSource(context, 3); // favorites, by title
        AppUtils.saveFilterPreference(context, "last_favorite_sort_column", "ii_i_title");
        AppUtils.saveFilterPreference(context, "last_favorite_sort_type", Queries.SORT_ASC);
        DescriptionFragment page = open(bed);

        page.onItemTap(new SettingItem(8), null);
        DescriptionFragment next = entry(activity, page);
        assertEquals("cat", title(next));

        next.onItemTap(new SettingItem(9), null);
        next.onItemTap(new SettingItem(9), null); // a second tap before the page changes is ignored
        DescriptionFragment previous = entry(activity, next);
        assertEquals("bed", title(previous));
    }

    @Test
    public void favouriteIsAddedAtOnceAndRemovedAfterConfirming() throws Exception {
        DescriptionFragment page = open(5);
        DialogChoicePreference favourite = (DialogChoicePreference) page.items.get(page.items.indexOf(new SettingItem(1)));

        page.onItemTap(favourite, null);
        assertTrue(helper.getFavoriteItemIds(0, 0).contains(5));
        assertTrue(favourite.isEnabled());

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
        assertEquals(size + 1, page.descriptionView.getTextSize(), 0.01);
        assertEquals(size + 1, AppUtils.getDescriptionTextSize(activity), 0.01);

        page.onItemTap(new SettingItem(4), null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("A small furry animal"));

        // the copy mode dialog: "Word and description"
        page.onHelpClicked(new SettingItem(16));
        shadowOf(Looper.getMainLooper()).idle();
        ListView modes = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(modes).performItemClick(0);
        page.onItemTap(new SettingItem(16), null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("cat\n") && copied.contains("A small furry animal"));
    }
}
