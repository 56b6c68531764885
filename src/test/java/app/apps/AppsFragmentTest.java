/*
 * Drives the dictionary catalogue screen under Robolectric against a local HTTP server that serves
 * the catalogue list and encrypted dictionary zips. setUp clears static singletons and cached
 * state, connects the network layer and binds the download service before starting the server.
 * tearDown unbinds the downloader and stops the server, so the next test can bind the port and the
 * service afresh. The helpers open the catalogue, wait until its rows exist as views, then tap
 * rows and pick options-dialog actions by index. waitFor advances the main looper's fake clock and
 * also sleeps in real time, because downloads finish on background threads. The tests cover
 * filtering, search, install, open, removal, cancellation, errors, the default unit, pinning and
 * outgoing intents.
 */
package app.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.DictionaryListActivity;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.SplashScreenActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.CatalogueNetwork;
import com.bravolor.mainmodel.helper.dictionarymanager.CatalogueServer;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.history.MainScreen;
import app.resources.IdRes;
import app.resources.StringIds;

/** The Single app type: the catalogue of dictionaries, their download, install, opening and removal. */
@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {

    /**
     * Application context, reset in setUp; it resolves strings and the database paths that
     * installation writes to.
     */
    private Context context;
    /**
     * Server for the current test; tests set its flags before opening the catalogue, and one test
     * closes it and nulls this field so tearDown skips it.
     */
    private CatalogueServer server;

    /**
     * Writes a static field by reflection; the null receiver works only because the field is
     * static, and getDeclaredField finds only fields declared on the given class itself, not
     * inherited ones.
     */
    @SuppressWarnings("unchecked")
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Selects the Single app type the way AppUtils.getAppType caches it ("app_type"). */
    static void useSingleType() throws Exception {
        MainScreen.cache("app_type", AppUtils.AppType.Single);
    }

    /**
     * Polls up to 1200 rounds, each advancing the main looper by 25 ms of fake time and sleeping
     * 25 ms of real time, so background threads get to run and their posted callbacks are
     * delivered; this caps the wait near 30 seconds of real time.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            // the downloader posts its callbacks a few milliseconds ahead
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // A final idle delivers anything already due before the last check, which fails the test
        // if the condition is still false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition reached in time", condition.getAsBoolean());
    }

    /**
     * useSingleType has to come after AppUtils.clearCache, which drops the cached type, and the
     * server is created last, after the network and the download service are set up.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The database helper keeps its instance and update flag in statics, so without this reset
        // a test would inherit an earlier test's open database.
        AppDatabaseHelper.instance = null;
        AppDatabaseHelper.updateInProgress = false;
        AppUtils.clearCache();
        // Nulling these keeps an earlier test's manager, active unit and resource from surviving
        // into this one.
        setStatic(Manager.class, "instance", null);
        setStatic(DictionaryConfiguration.class, "activeAppUnit", null);
        setStatic(DictionaryConfiguration.class, "bravolorResource", null);
        useSingleType();
        CatalogueNetwork.connectNetwork(context);
        CatalogueNetwork.bindDownloadService(context);
        // Creating the server can wait up to a minute if another run still holds the port.
        server = new CatalogueServer();
    }

    @After
    public void tearDown() {
        // the downloader keeps its service connection in statics: the next test binds afresh
        com.liulishuo.filedownloader.FileDownloader.getImpl().unBindService();
        // server is null when the test has already closed it.
        if (server != null) server.close();
    }

    private DictionaryListActivity openCatalogue() throws InterruptedException {
        // Two is the number of dictionary units the server lists unless withStoreApp is set.
        return openCatalogue(2);
    }

    private DictionaryListActivity openCatalogue(int units) throws InterruptedException {
        return catalogueController(units).get();
    }

    /** Opens the catalogue and waits for its units; the controller lets a test leave the screen. */
    private ActivityController<DictionaryListActivity> catalogueController(int units) throws InterruptedException {
        // setup() runs create, start, resume and visible, so the list view exists; its rows arrive
        // later from the server.
        ActivityController<DictionaryListActivity> controller = Robolectric.buildActivity(DictionaryListActivity.class).setup();
        RecyclerView list = controller.get().findViewById(IdRes.recycler_view);
        // Both counts must reach the expected value: the adapter can know the rows before they
        // exist as laid-out children, and the row helpers below only see children.
        waitFor(() -> list.getAdapter().getItemCount() == units && MainScreen.texts(list, IdRes.unitTitle).size() == units);
        return controller;
    }

    /** Downloads the first dictionary through its row and closes the install-completed dialog. */
    private void install(RecyclerView list) throws InterruptedException {
        // Action 1 is the download entry; the negative button then closes the completion dialog
        // without opening the dictionary, unlike the positive "Open" button.
        chooseAction(list, "English Spanish Sample", 1);
        waitFor(() -> latestMessageIs(context.getString(StringIds.install_completed)));
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first activity the splash starts at a launch (of the Single type, which the app's clearCache drops). */
    private Intent splashStarts() throws Exception {
        // The cached type is set again because earlier steps may have cleared it.
        useSingleType();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Only the next started activity is returned; it is null if the splash started nothing,
        // and callers would then throw on getComponent.
        return shadowOf(Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get()).getNextStartedActivity();
    }

    /**
     * Reads titles from the laid-out child rows in display order; a row that is not a child view
     * is not included.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(IdRes.unitTitle)).getText().toString());
        return titles;
    }

    private static AlertDialog latestDialog() {
        // The latest dialog is cast to the AppCompat type, so a platform dialog would throw
        // ClassCastException here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return (AlertDialog) dialog;
    }

    /** Taps the row of the unit and returns its options dialog (0 open, 1 download, 2 remove, 3 default). */
    private static AlertDialog options(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(IdRes.unitTitle)).getText().toString().equals(title)) {
                // Only the first row with exactly this title is clicked; if none matches, nothing
                // is clicked and whatever dialog was shown last is used.
                row.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestDialog();
        // A dialog with no list is taken to be the policy dialog, and accepting it is expected to
        // bring up the options list.
        if (dialog.getListView() == null) {
            // the one-time import policy comes first
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = latestDialog();
        }
        return dialog;
    }

    /** Taps the row of the unit and picks an action of its options dialog. */
    private static void chooseAction(RecyclerView list, String title, int action) {
        // No row view is passed, so this relies on the dialog acting on the position alone, which
        // is also passed as the id.
        options(list, title).getListView().performItemClick(null, action, action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns false instead of failing while no dialog or message view exists yet, so waitFor can
     * keep polling it.
     */
    private static boolean latestMessageIs(String expected) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) return false;
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && expected.equals(message.getText().toString());
    }

    @Test
    public void catalogueListsTheServersDictionariesAndTheLanguageFilterNarrowsThem() throws Exception {
        DictionaryListActivity activity = openCatalogue();
        RecyclerView list = activity.findViewById(IdRes.recycler_view);
        assertTrue(titles(list).toString(), titles(list).contains("English Spanish Sample"));
        assertTrue(titles(list).toString(), titles(list).contains("Spanish French Sample"));

        // languages sorted by name: English, French, Spanish; French is the second after "All"
        activity.findViewById(IdRes.language_filter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 is French; of the two units only the Spanish French one has French among its
        // languages (es-ES and fr-FR), so one row remains.
        latestDialog().getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theToolbarSearchMatchesATitleOrAUidOrNothing() throws Exception {
        DictionaryListActivity activity = openCatalogue();
        RecyclerView list = activity.findViewById(IdRes.recycler_view);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(IdRes.dictionaryToolbarId);
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                toolbar.getMenu().findItem(IdRes.action_search).getActionView();
        // Each row is a query followed by the titles expected: "es_en" matches the uid
        // es_en_sample, "French" matches by title, and "zzz" matches nothing, which gives an empty
        // list.
        String[][] queries = {{"es_en", "Spanish French Sample"}, {"French", "Spanish French Sample"}, {"zzz"}};
        for (String[] query : queries) {
            search.setQuery(query[0], false);
            shadowOf(Looper.getMainLooper()).idle();
            // subList(1, length) turns the rest of the row into the expected titles, empty when
            // the row holds only the query.
            assertEquals(query[0], Arrays.asList(query).subList(1, query.length), titles(list));
        }
    }

    @Test
    public void downloadInstallsTheDictionaryOpensItAndRemoveUninstalls() throws Exception {
        DictionaryListActivity activity = openCatalogue();
        RecyclerView list = activity.findViewById(IdRes.recycler_view);
        // The first uid belongs to "English Spanish Sample", and the installed database file is
        // named after it.
        String uid = CatalogueServer.UIDS[0];

        chooseAction(list, "English Spanish Sample", 1);
        waitFor(() -> latestMessageIs(context.getString(StringIds.install_completed)));
        assertTrue(context.getDatabasePath(uid + ".db").exists());

        // "Open" on the install-completed dialog restarts MainActivity on the new dictionary
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("recreate_activity", false));
        assertEquals(uid, DictionaryConfiguration.getActiveAppUnit(context).getUid());
        // AppUtils.clearCache (called before the switch) drops the test's "app_type", so the
        // database is selected again as the Single type would have it.
        useSingleType();
        AppDatabaseHelper.selectDatabaseForActiveUnit(context);
        // Selecting the database for the active unit is expected to point DICTIONARY_NAME at the
        // installed file.
        assertEquals(uid + ".db", AppDatabaseHelper.DICTIONARY_NAME);
        List<String> found = new ArrayList<>();
        for (Object row : AppDatabaseHelper.getInstance(context, null).searchItems("ca", 0, CategoryInfo.getInstance(), false))
            found.add(((DictItem) row).title);
        // Finding "cat" for the query "ca" shows that the open database holds the downloaded
        // dictionary's entries.
        assertTrue(found.toString(), found.contains("cat"));

        // A new catalogue is opened because the first one has started MainActivity; action 2
        // removes the unit together with its database file.
        DictionaryListActivity again = openCatalogue();
        chooseAction(again.findViewById(IdRes.recycler_view), "English Spanish Sample", 2);
        assertFalse(context.getDatabasePath(uid + ".db").exists());
    }

    /** Leaving the catalogue while a dictionary downloads stops the download. */
    @Test
    public void leavingTheCatalogueWhileADictionaryDownloadsStopsTheDownload() throws Exception {
        // With holdZip the server sends half of the zip, pauses three seconds, then sends the
        // rest, so the download is still running when the screen closes.
        server.holdZip = true;
        ActivityController<DictionaryListActivity> controller = catalogueController(2);
        RecyclerView list = controller.get().findViewById(IdRes.recycler_view);
        chooseAction(list, "English Spanish Sample", 1);
        // One second of real time falls well inside the server's three-second pause.
        long inProgress = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > inProgress);

        // Destroying the activity is what should cancel the download; the half-second sleep gives
        // the downloader's threads time to react before the check.
        controller.pause().stop().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(context.getDatabasePath(CatalogueServer.UIDS[0] + ".db").exists());
    }

    /** Leaving the catalogue while a download is unpacked stops the unpacking: nothing is marked installed. */
    @Test
    public void leavingTheCatalogueWhileADictionaryIsUnpackedStopsTheUnpacking() throws Exception {
        ActivityController<DictionaryListActivity> controller = catalogueController(2);
        RecyclerView list = controller.get().findViewById(IdRes.recycler_view);
        // The action is picked without idling the looper, which would deliver the unpacking result
        // at once.
        options(list, "English Spanish Sample").getListView().performItemClick(null, 1, 1);
        // one main-thread task at a time, so that the unpacking's result is not delivered yet
        File database = context.getDatabasePath(CatalogueServer.UIDS[0] + ".db");
        // Up to 4000 rounds: with no task scheduled it sleeps 5 ms so background work proceeds,
        // otherwise it runs exactly one task, and it stops as soon as the unpacked file appears.
        for (int i = 0; i < 4000 && !database.exists(); i++)
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue("the unpacking has begun", database.exists());

        controller.pause().stop().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The database file may already exist; what matters is that the unit is not counted as
        // installed.
        assertFalse(AppUnitUtils.isInstalled(CatalogueServer.UIDS[0], context));
    }

    @Test
    public void zipWithTheWrongPasswordReportsCodeMinusThree() throws Exception {
        // The zip is then encrypted under a password other than the one derived from uid and size,
        // so extraction fails.
        server.wrongPassword = true;
        DictionaryListActivity activity = openCatalogue();

        chooseAction(activity.findViewById(IdRes.recycler_view), "English Spanish Sample", 1);
        // The expected message is the generic error text followed by the code, here -3.
        String expected = context.getString(StringIds.error_occurred) + " (Code: -3)";
        waitFor(() -> latestMessageIs(expected));
    }

    @Test
    public void withNoServerTheRefreshReportsTheError() throws Exception {
        // Nothing listens on the port after this; nulling the field keeps tearDown from closing
        // the server again.
        server.close();
        server = null;
        ActivityController<DictionaryListActivity> controller = Robolectric.buildActivity(DictionaryListActivity.class).setup();
        DictionaryListActivity activity = controller.get();
        // The refresh fetch fails, and the failure is reported as a toast rather than in a dialog.
        shadowOf(activity).clickMenuItem(IdRes.action_refresh);
        String expected = context.getString(StringIds.error_occurred);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // The empty view stays visible because no units were loaded.
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.empty_view).getVisibility());
    }

    @Test
    public void openingAnInstalledDictionaryShowsItsEntriesInTheSearch() throws Exception {
        DictionaryListActivity catalogue = openCatalogue();
        RecyclerView list = catalogue.findViewById(IdRes.recycler_view);
        install(list);

        // Action 0 opens the installed unit; the intent the catalogue started is then replayed to
        // build MainActivity.
        chooseAction(list, "English Spanish Sample", 0);
        Intent restart = shadowOf(catalogue).getNextStartedActivity();
        // launchDictionary's AppUtils.clearCache drops the test's "app_type": the database is
        // selected again for the active unit as the Single type would have it.
        useSingleType();
        AppDatabaseHelper.selectDatabaseForActiveUnit(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Page 1 is selected before typing into its search bar; the results are polled with
        // waitFor.
        MainScreen.select(main, 1);
        ((TextView) main.findViewById(IdRes.search_bar_input)).setText("ca");
        waitFor(() -> MainScreen.texts(main.findViewById(IdRes.settings_recycler), IdRes.titleId).contains("cat"));
        assertEquals(CatalogueServer.UIDS[0] + ".db", AppDatabaseHelper.getInstance(context, null).getDatabaseName());
    }

    @Test
    public void theDefaultDictionaryOpensAtStartAndUnsettingItShowsTheCatalogueAgain() throws Exception {
        DictionaryListActivity catalogue = openCatalogue();
        RecyclerView list = catalogue.findViewById(IdRes.recycler_view);
        install(list);
        // Action 3 makes the installed unit the default.
        chooseAction(list, "English Spanish Sample", 3);

        // With a default set, the splash goes straight to MainActivity on that unit.
        Intent started = splashStarts();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("recreate_activity", false));
        assertEquals(CatalogueServer.UIDS[0], DictionaryConfiguration.getActiveAppUnit(context).getUid());

        // the options dialog shows the default checked; the same action again unsets it
        ListView choices = options(list, "English Spanish Sample").getListView();
        // The list is measured and laid out by hand at 1080 by up to 2000 pixels so its rows exist
        // as child views; without this getChildAt(3) would be null.
        choices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        choices.layout(0, 0, 1080, 2000);
        assertTrue("the default is checked", ((Checkable) choices.getChildAt(3)).isChecked());
        // Picking the default action again on a checked unit unsets it, after which the splash
        // starts the catalogue instead.
        choices.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DictionaryListActivity.class.getName(), splashStarts().getComponent().getClassName());
    }

    @Test
    public void thePinPutsAUnitFirstAndAnAppUnitOpensItsStorePage() throws Exception {
        // withStoreApp adds a third unit, of type 1, with a store package id and nothing to
        // download.
        server.withStoreApp = true;
        DictionaryListActivity catalogue = openCatalogue(3);
        RecyclerView list = catalogue.findViewById(IdRes.recycler_view);
        // Before any pin the server's first unit is listed first.
        assertEquals("English Spanish Sample", MainScreen.texts(list, IdRes.unitTitle).get(0));

        // Pinning the second dictionary moves it to the top of the list.
        MainScreen.rowOf(list, IdRes.unitTitle, "Spanish French Sample").findViewById(IdRes.unitPin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spanish French Sample", MainScreen.texts(list, IdRes.unitTitle).get(0));

        // Tapping the app unit opens its store page by package id rather than an options dialog.
        MainScreen.rowOf(list, IdRes.unitTitle, "German App").performClick();
        Intent store = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=org.example.german"), store.getData());
        // A second null from getNextStartedActivity shows that the tap started exactly one
        // activity.
        assertNull("the store is opened once", shadowOf(catalogue).getNextStartedActivity());
    }

    @Test
    public void submitIdeaWritesAnEmailToTheDeveloper() {
        // Nothing is awaited: the test only checks the mail intent built from the contact address
        // string.
        DictionaryListActivity catalogue = Robolectric.buildActivity(DictionaryListActivity.class).setup().get();
        catalogue.findViewById(IdRes.submit_idea_button).performClick();
        Intent mail = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + context.getString(StringIds.contactDeveloperEmail)), mail.getData());
    }
}
