/*
 * Exercises BackupActivity's preference screen end to end: file backup and restore through the
 * document picker, cloud backup with FirebaseStorage rooted in a temporary folder, and the daily
 * auto-backup alarm. setUp prepares the database, marks the device online and starts the activity.
 * Each test clicks a preference key, answers the picker intent it started, and then polls with
 * waitFor, because the backup work finishes later than the click. Backups are gzip files whose
 * first line is a JSON object, which readBackup parses to check the favourite count and the
 * package name.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import app.history.MainScreen;
import app.notes.Note;
import app.resources.IdRes;
import app.resources.R;

/** The backup screen: file backup and restore, cloud backup on the storage stand-in, auto backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    /**
     * Holds the picked backup files and the storage root, and is removed after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    private AppDatabaseHelper db;
    /**
     * Id of the entry "cat", the entry every test makes a favourite and gives a note.
     */
    private int cat;
    private Activity activity;
    private PreferenceFragmentCompat screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = MainScreen.prepare();
        cat = MainScreen.idOf("cat");
        // Cloud uploads are written as files under this folder, which the signed-out test lists.
        FirebaseStorage.setRootDirectory(folder.newFolder("storage"));
        // the device is online
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capability added here makes the active network report internet access.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // The activity is built after the network setup, so it starts while the device is online.
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        screen = (PreferenceFragmentCompat) ((BackupActivity) activity).getSupportFragmentManager()
                .findFragmentById(IdRes.settingsContainerId);
    }

    @After
    public void signOut() {
        // Signing out after each test keeps the user set by the cloud test from carrying over.
        FirebaseAuth.getInstance().setCurrentUser(null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        MainScreen.waitFor("in time", condition);
    }

    private void click(String key) {
        // Idling the main looper after the click lets any dialog or picker launch before the test
        // looks for it.
        screen.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the document picker the item opened with the given file. */
    private void pick(String action, File file) {
        // Takes the next started-for-result intent, so each click's picker is answered once and in
        // order.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // The result carries a file: uri that points at the chosen file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's Snackbar, or else its last Toast, shows this message. */
    private boolean shows(int message) {
        // Uses the Snackbar's text view when one exists and otherwise falls back to the latest
        // Toast.
        android.widget.TextView bar = activity.findViewById(R.id.snackbar_text);
        String text = bar != null ? bar.getText().toString() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return context.getString(message).equals(text);
    }

    private void addFavoriteAndNote() {
        // toggleFavorite flips the state, so this call sets the favourite and the same call in
        // clearFavoriteAndNote clears it; the two calls must alternate.
        db.toggleFavorite(cat, false);
        Note note = new Note();
        note.setBookId(cat);
        note.setText("purrs");
        db.insertNote(note);
    }

    private void clearFavoriteAndNote() {
        db.toggleFavorite(cat, false);
        db.clearNotes();
        // Confirms the toggle really cleared cat, so that a later restore is what brings it back.
        assertFalse(db.getFavoriteItemIds(0, 0).contains(cat));
    }

    private static JSONObject readBackup(File file) throws Exception {
        // Only the first line is read, because the JSON is expected to sit on one line of the
        // gunzipped UTF-8 text.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), "UTF-8"))) {
            return new JSONObject(reader.readLine());
        }
    }

    @Test
    public void fileBackupThenRestoreBringsBackTheFavoriteAndTheNote() throws Exception {
        addFavoriteAndNote();
        File file = new File(folder.getRoot(), "mine.backup");

        click("backup");
        pick(Intent.ACTION_CREATE_DOCUMENT, file);
        waitFor(() -> file.length() > 0);
        // A partly written file fails to parse and yields false, so the poll simply retries until
        // one favourite is read.
        waitFor(() -> { try { return readBackup(file).getJSONArray("favority").length() == 1; } catch (Exception e) { return false; } });
        // The backup names the app's package.
        assertEquals(context.getPackageName(), readBackup(file).getString("name"));
        waitFor(() -> shows(R.string.backup_completed));

        clearFavoriteAndNote();
        click("restore");
        pick(Intent.ACTION_OPEN_DOCUMENT, file);
        // Restore must bring back both the favourite and the note, along with the note's text.
        waitFor(() -> db.getFavoriteItemIds(0, 0).contains(cat) && db.getNote(cat) != null);
        assertEquals("purrs", db.getNote(cat).getText());
    }

    @Test
    public void aBackupPickedThroughADocumentProviderIsRestoredByItsName() throws Exception {
        addFavoriteAndNote();
        File file = new File(folder.getRoot(), "mine.backup");
        click("backup");
        pick(Intent.ACTION_CREATE_DOCUMENT, file);
        waitFor(() -> { try { return readBackup(file).has("favority"); } catch (Exception e) { return false; } });
        clearFavoriteAndNote();
        // the provider's uri is a document id; the file's name comes from its DISPLAY_NAME
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // The shadow resolver serves the backup's bytes for this uri, and the cursor answers every
        // column with the name, so the restore learns the .backup extension through its query.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(document, () -> {
            try { return new FileInputStream(file); } catch (java.io.IOException e) { throw new RuntimeException(e); }
        });
        shadowOf(context.getContentResolver()).setCursor(document, new org.robolectric.fakes.BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "mine.backup"; }
            @Override public void close() { }
        });

        click("restore");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> db.getFavoriteItemIds(0, 0).contains(cat));
    }

    @Test
    public void aFileWithoutTheBackupExtensionIsNotRestored() throws Exception {
        addFavoriteAndNote();
        File backup = new File(folder.getRoot(), "mine.backup");
        click("backup");
        pick(Intent.ACTION_CREATE_DOCUMENT, backup);
        waitFor(() -> { try { return readBackup(backup).has("favority"); } catch (Exception e) { return false; } });
        // Same content under a .json name.
        File renamed = new File(folder.getRoot(), "mine.json");
        assertTrue(backup.renameTo(renamed));
        clearFavoriteAndNote();

        click("restore");
        pick(Intent.ACTION_OPEN_DOCUMENT, renamed);
        // When nothing should happen there is no condition to poll, so the test sleeps a fixed
        // time and drains the looper before checking.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(db.getFavoriteItemIds(0, 0).contains(cat));
    }

    @Test
    public void withoutASignedInUserTheCloudItemsSaySoAndNothingIsUploaded() throws Exception {
        addFavoriteAndNote();
        // With no user signed in, the account item's summary shows the not-signed-in text.
        assertEquals(context.getString(R.string.not_signed_in), screen.findPreference("account_info").getSummary().toString());

        click("backup_to_cloud");
        // A fixed wait follows, after which the progress fragment must be gone and nothing may
        // exist under storage.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        // the progress shown for the upload closes again
        assertNull(((BackupActivity) activity).getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment"));
        File storage = new File(folder.getRoot(), "storage");
        String[] buckets = storage.list();
        // list() returns null when the storage folder was never created, which also counts as
        // nothing uploaded.
        assertTrue(buckets == null || buckets.length == 0);
    }

    @Test
    public void cloudBackupOfASignedInUserRestoresTheFavoriteAndShowsTheSummary() throws Exception {
        FirebaseAuth.getInstance().setCurrentUser(new FirebaseUser("user-1", "ann@example.org", "Ann"));
        // The activity is rebuilt after signing in, so the new screen shows this user's address on
        // the account item.
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        screen = (PreferenceFragmentCompat) ((BackupActivity) activity).getSupportFragmentManager()
                .findFragmentById(IdRes.settingsContainerId);
        assertEquals("ann@example.org", screen.findPreference("account_info").getSummary().toString());
        addFavoriteAndNote();

        click("backup_to_cloud");
        Preference category = screen.findPreference("online_backup_category");
        // After the upload the category summary lists the counts, and a favourites line of 1 marks
        // the backup as done.
        waitFor(() -> category.getSummary() != null && category.getSummary().toString().contains(context.getString(R.string.favorites) + ": 1"));

        clearFavoriteAndNote();
        // The cloud restore runs after the favourite and the note were cleared, so finding both
        // again proves the restore.
        click("restore_from_cloud");
        waitFor(() -> db.getFavoriteItemIds(0, 0).contains(cat) && db.getNote(cat) != null);
        assertEquals("purrs", db.getNote(cat).getText());
    }

    @Test
    public void autoBackupSwitchSetsTheAlarmWhoseReceiverWritesABackupAndClearsIt() throws Exception {
        addFavoriteAndNote();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        SwitchPreferenceCompat auto = screen.findPreference("online_auto_backup");

        // Turning the switch on schedules one repeating alarm with a one-day interval.
        auto.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).getIntervalMs());

        // The alarm's saved intent is broadcast by hand, so its receiver runs at once.
        Intent fired = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        context.sendBroadcast(fired);
        File dir = new File(context.getFilesDir(), "backups");
        // The receiver writes one non-empty file into files/backups. The wait then checks that
        // file's JSON for one favourite.
        waitFor(() -> dir.list() != null && dir.list().length == 1 && new File(dir, dir.list()[0]).length() > 0);
        File written = new File(dir, dir.list()[0]);
        waitFor(() -> { try { return readBackup(written).getJSONArray("favority").length() == 1; } catch (Exception e) { return false; } });

        // after a reboot the alarm is set again while the switch is on
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one alarm is scheduled after boot, so the re-arm does not add a second one.
        assertEquals(1, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // A second click turns the switch off and cancels the alarm.
        auto.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
