/*
 * Tests the launcher splash. It shows a progress fragment, prepares the dictionary on its own
 * thread and then opens the main screen. A failure reported to the progress fragment shows a
 * dialog whose OK button closes the app. A "type" launch extra, with optional "data", routes the
 * launch elsewhere. startedFor builds a splash with those extras and reads the first activity it
 * starts, without any waiting, so that routing happens during setup.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.resources.IdRes;
import app.resources.StringIds;

/** The program's start: the launcher activity and the launch extras it handles. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The first activity the splash starts for a launch carrying these extras. */
    private static Intent startedFor(String type, String data) {
        Intent intent = launchIntent().putExtra("type", type);
        // The data extra is left out entirely when data is null, rather than stored as a null
        // value.
        if (data != null)
            intent.putExtra("data", data);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherSplashPreparesTheDictionaryThenOpensTheMainScreen() throws InterruptedException {
        Intent launch = launchIntent();
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // The progress fragment is found under the tag "Sd" as soon as setup has finished.
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("Sd") instanceof SplashProgressFragment);
        // the preparation runs on its own thread; the splash then waits a moment on the clock
        Intent next = app.history.MainScreen.nextScreen(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // By the time the main screen starts, the dictionary file exists under the app's database
        // path.
        assertTrue(splash.getDatabasePath(com.bravolor.mainmodel.helper.AppDatabaseHelper.DICTIONARY_NAME).exists());
    }

    @Test
    public void failedPreparationShowsItsDialogWhoseOkClosesTheApp() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launchIntent()).setup().get();
        SplashProgressFragment progress = (SplashProgressFragment) splash.getSupportFragmentManager().findFragmentByTag("Sd");

        // The failure is delivered straight to the fragment. Code 1 must lead to the no-free-space
        // message, and the positive button must finish the splash.
        progress.onFailure(1);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(splash.getString(StringIds.error_no_free_space), message.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void typeOneOpensTheUrlInData() {
        // Type "1" starts an ACTION_VIEW for exactly the URI given in data.
        Intent started = startedFor("1", "https://example.org/news");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/news"), started.getData());
    }

    @Test
    public void typeTwoOpensTheStorePage() {
        Intent started = startedFor("2", null);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Type "2" needs no data. Its view intent points at a store page whose URL ends with the
        // package id written out here.
        assertTrue(started.getDataString(), started.getDataString().endsWith("details?id=com.bravolor.mainmodel"));
    }
}
