/*
 * Checks the promotion dialog that MainActivity shows at start or on back, as directed by a JSON
 * value set as the "app_promote" default of the remote config. Each test first starts the main
 * screen against the local server until its other-apps list holds both served apps, then sets the
 * config and starts or leaves the screen to bring up the dialog. The start case also checks that a
 * tap opens the store page once and that a later start the same day shows nothing. The exit case
 * checks that the dialog's exit button finishes the activity.
 */
package app.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.dictionarymanager.CatalogueNetwork;
import com.bravolor.mainmodel.helper.dictionarymanager.CatalogueServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.history.MainScreen;
import app.remoteconfig.RemoteConfigManager;
import app.resources.IdRes;

/** The promotion dialog at start and exit, as the "app_promote" config asks, within its daily cap. */
@RunWith(RobolectricTestRunner.class)
public class AppPromoteDialogTest {

    /**
     * Closed in tearDown; it stays null if a test never starts it.
     */
    private CatalogueServer server;

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    /** Starts the main screen, whose other-apps page stores the apps list the promotion picks from, then sets the config. */
    private MainActivity startWithAppsListAndConfig(String promote) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CatalogueNetwork.connectNetwork(context);
        server = new CatalogueServer();
        MainActivity activity = MainScreen.start();
        // Page 7 holds the apps list; the loop calls MainScreen.settle at most 400 times, until
        // the list has the two apps the server provides.
        RecyclerView apps = MainScreen.select(activity, 7).getView().findViewById(IdRes.appsRecyclerView);
        for (int i = 0; i < 400 && apps.getAdapter().getItemCount() < 2; i++) MainScreen.settle();
        // The config is set only after the apps list is stored, so the promotion can find the
        // packages it names.
        RemoteConfigManager.getRemoteConfig(context).setDefaultsAsync(Collections.singletonMap("app_promote", promote));
        return activity;
    }

    @Test
    public void promotionShowsOnStartWhenTheConfigAsksAndNotTwiceADay() throws Exception {
        // The start entry names a single package, so only the French app's title is expected in
        // the dialog.
        startWithAppsListAndConfig("{\"start\":{\"uid\":\"s1\",\"status\":true,\"apps\":[\"org.example.french\"],\"showTime\":1}}");

        // A fresh start is needed because the first one happened before the config was set.
        MainActivity activity = MainScreen.start();
        AppPromoteDialog dialog = MainScreen.shown(activity, "app_promote");
        assertEquals(Collections.singletonList("French Dictionary"),
                MainScreen.texts(dialog.binding.recyclerView, IdRes.app_title));
        // the app has no page of its own: a tap opens its store page, once
        dialog.binding.recyclerView.getChildAt(0).performClick();
        assertEquals(Uri.parse("market://details?id=org.example.french"), shadowOf(activity).getNextStartedActivity().getData());
        // The tap started only one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A third start on the same day finds no dialog, since the day's showing has been used.
        assertNull(MainScreen.start().getSupportFragmentManager().findFragmentByTag("app_promote"));
    }

    @Test
    public void onBackTheExitPromotionShowsAndItsExitButtonClosesTheApp() throws Exception {
        // The exit entry names only the German package, and it is shown on back, not at start.
        MainActivity activity = startWithAppsListAndConfig("{\"exit\":{\"uid\":\"e1\",\"status\":true,\"apps\":[\"org.example.german\"]}}");

        MainScreen.back(activity);
        AppPromoteDialog dialog = MainScreen.shown(activity, "app_promote");
        assertEquals(Collections.singletonList("German Dictionary"),
                MainScreen.texts(dialog.binding.recyclerView, IdRes.app_title));
        assertEquals(View.VISIBLE, dialog.binding.exitLayout.getVisibility());
        dialog.binding.exitButton.performClick();
        // The exit button finishes the activity rather than just dismissing the dialog.
        assertTrue(activity.isFinishing());
    }
}
