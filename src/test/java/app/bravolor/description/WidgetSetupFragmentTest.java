/*
 * Tests the widget setup page of MainActivity, reached by selecting the tab whose title is the
 * tabTitle15 string. With exact alarms allowed, its permission card is hidden and the button
 * launches the system widget picker. Without them, the card is visible and opens the exact-alarm
 * settings for this package. Each test sets the shadow's exact-alarm permission before building
 * the activity, since the page reads it when shown.
 */
package app.bravolor.description;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.history.MainScreen;
import app.resources.IdRes;
import app.resources.StringIds;

/** The widget page of the main screen: the picker button and the permission card. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSetupFragmentTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MainScreen.prepare();
    }

    private View openWidgetPage(MainActivity activity) {
        // Selects the tab whose text equals the title. The idle then lets the page's fragment
        // resume, and the view of the resumed WidgetSetupFragment is returned.
        TabLayout tabs = activity.findViewById(IdRes.tab_layout);
        String title = activity.getString(StringIds.tabTitle15);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WidgetSetupFragment && f.isResumed()) return f.getView();
        }
        throw new AssertionError("widget page not shown");
    }

    @Test
    public void buttonOpensTheWidgetPicker() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = openWidgetPage(activity);
        // The card is GONE because exact alarms are allowed in this test.
        assertEquals(View.GONE, page.findViewById(IdRes.chip_panel_card).getVisibility());

        page.findViewById(IdRes.chip_panel_button).performClick();

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.getAction());
    }

    @Test
    public void withoutExactAlarmsTheCardShowsAndOpensTheirSetting() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = openWidgetPage(activity).findViewById(IdRes.chip_panel_card);
        assertEquals(View.VISIBLE, card.getVisibility());

        card.performClick();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The settings intent names this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
