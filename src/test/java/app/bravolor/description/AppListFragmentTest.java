/*
 * Checks that the other-apps page lists the dictionaries that a local catalogue server offers, and
 * that its language filter narrows that list. The network helper is connected before the server is
 * made and before the main screen starts, so the page can reach the server when it loads. The
 * server is kept in a field so that tearDown can close it after the test.
 */
package app.bravolor.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.dictionarymanager.CatalogueNetwork;
import com.bravolor.mainmodel.helper.dictionarymanager.CatalogueServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.history.MainScreen;
import app.resources.IdRes;

/** The other-apps page (7): the apps list of the apps server (CatalogueServer) and its language filter. */
@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {

    /**
     * Stays null if the test fails before the server is made, and tearDown checks for that.
     */
    private CatalogueServer server;

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    @Test
    public void pageListsTheServersAppsAndTheLanguageFilterNarrowsThem() throws Exception {
        // Connects before the page exists, so its first load can already go through the network
        // helper.
        CatalogueNetwork.connectNetwork(RuntimeEnvironment.getApplication());
        server = new CatalogueServer();
        MainActivity activity = MainScreen.start();
        AppListFragment page = (AppListFragment) MainScreen.select(activity, 7);
        RecyclerView list = page.getView().findViewById(IdRes.appsRecyclerView);
        // The rows arrive only after the server answers, so this settles the screen up to 400
        // times and stops once two rows exist. If they never come, the next assertion fails and
        // shows what was listed.
        for (int i = 0; i < 400 && list.getAdapter().getItemCount() < 2; i++) MainScreen.settle();
        List<String> shown = MainScreen.texts(list, IdRes.appTitle);
        assertEquals(Arrays.asList("1. German Dictionary", "2. French Dictionary"), shown);

        // languages by name: English, French, German, Spanish; German is the third after "All"
        page.getView().findViewById(IdRes.languageSelector).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        MainScreen.settle();
        // Numbering restarts at 1 in the filtered list.
        assertEquals(Arrays.asList("1. German Dictionary"), MainScreen.texts(list, IdRes.appTitle));
    }
}
