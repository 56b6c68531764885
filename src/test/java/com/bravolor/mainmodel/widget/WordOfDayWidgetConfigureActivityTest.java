/*
 * Robolectric tests open WordOfDayWidgetConfigureActivity with the configure action and the id of
 * a widget created in the shadow AppWidgetManager. They set the type radio, the text-size chip,
 * the app-name box and a colour, then press save. The first test checks the result returned to the
 * host and what the placed widget then renders. The second reopens the same id and expects the
 * saved choices and an update label. The third starts without an id. setUp runs MainScreen.prepare
 * before each test, and each step idles the main looper so that posted work has finished before
 * anything is asserted.
 */
package com.bravolor.mainmodel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;

import app.history.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import app.widget.WidgetPrefs;

/** The screen the host opens when a widget is placed, and again to change it. */
@RunWith(RobolectricTestRunner.class)
public class WordOfDayWidgetConfigureActivityTest {
    private Application context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MainScreen.prepare();
        // Kept as a shadow so that tests can create widgets and read back the views rendered for
        // them.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /**
     * Builds the intent a host sends when a widget is placed. setup() runs create, start and
     * resume, and the idle then runs whatever the activity posted while starting.
     */
    private Activity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, WordOfDayWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(WordOfDayWidgetConfigureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void savingStoresTheChoicesAndShowsThemOnThePlacedWidget() throws Exception {
        // A fresh widget with no saved settings, so the button is expected to offer creating
        // rather than updating.
        int id = widgets.createWidget(WordOfDayWidget.class, LayoutRes.wordOfDayWidget);
        Activity activity = configure(id);
        Button save = activity.findViewById(IdRes.configure_save_button);
        assertEquals(activity.getString(StringIds.createWidget), save.getText().toString());

        ((RadioButton) activity.findViewById(IdRes.idRadioType3)).setChecked(true);
        ((ChipGroup) activity.findViewById(IdRes.configure_text_size_group)).check(IdRes.idChipLarge);
        ((CheckBox) activity.findViewById(IdRes.configure_show_app_name)).setChecked(false);
        LinearLayout colours = activity.findViewById(IdRes.color_scroll_container);
        View firstColour = colours.getChildAt(0);
        // The expected colour is read before the click, straight from the swatch's background. The
        // swatches must therefore be ColorDrawables, or this cast fails.
        int colour = ((ColorDrawable) firstColour.getBackground()).getColor();
        firstColour.performClick();
        save.performClick();
        // This idle lets the widget update posted by save reach the shadow manager before
        // getViewFor reads it.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A configure activity must return RESULT_OK with the same EXTRA_APPWIDGET_ID for the host
        // to keep the widget. The -1 default makes a missing extra fail the assertion.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = widgets.getViewFor(id);
        // Type 3, chosen by idRadioType3, is expected to give the titleRandom header. This matches
        // the type-to-header mapping in WordOfDayWidgetTest.
        assertEquals(activity.getString(StringIds.titleRandom), ((TextView) widget.findViewById(IdRes.header)).getText().toString());
        TextView title = widget.findViewById(IdRes.title);
        MainScreen.idOf(title.getText().toString());
        // The large chip is expected to set the title to 22 sp. applyDimension converts that to
        // pixels with the test display's metrics; for example, a scale of 2.0 gives 44 px. The
        // 0.01 tolerance absorbs float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, activity.getResources().getDisplayMetrics()), title.getTextSize(), 0.01f);
        // Unchecking the box must remove the app name with GONE, not merely hide it with
        // INVISIBLE.
        assertEquals(View.GONE, widget.findViewById(IdRes.appName).getVisibility());
        assertEquals(colour, ((ColorDrawable) widget.findViewById(IdRes.widgetRoot).getBackground()).getColor());
    }

    @Test
    public void reopeningAConfiguredWidgetShowsItsSettingsAndOffersAnUpdate() {
        int id = widgets.createWidget(WordOfDayWidget.class, LayoutRes.wordOfDayWidget);
        Activity first = configure(id);
        ((RadioButton) first.findViewById(IdRes.idRadioType4)).setChecked(true);
        ((ChipGroup) first.findViewById(IdRes.configure_text_size_group)).check(IdRes.idChipSmall);
        ((CheckBox) first.findViewById(IdRes.configure_show_app_name)).setChecked(false);
        // No idle follows this click. The idle inside the next configure call runs whatever save
        // posted before the second screen reads the settings.
        first.findViewById(IdRes.configure_save_button).performClick();

        // A second activity for the same id must restore the choices saved for that id.
        Activity again = configure(id);

        assertTrue(((RadioButton) again.findViewById(IdRes.idRadioType4)).isChecked());
        assertEquals(IdRes.idChipSmall, ((ChipGroup) again.findViewById(IdRes.configure_text_size_group)).getCheckedChipId());
        assertTrue(!((CheckBox) again.findViewById(IdRes.configure_show_app_name)).isChecked());
        // Because the id now has saved settings, the button label switches from createWidget to
        // updateWidget.
        assertEquals(again.getString(StringIds.updateWidget),
                ((Button) again.findViewById(IdRes.configure_save_button)).getText().toString());
    }

    @Test
    public void withoutAWidgetIdTheScreenClosesAndThePlacementIsCancelled() {
        // The intent carries no EXTRA_APPWIDGET_ID. The screen must finish at once with
        // RESULT_CANCELED, which tells a host to drop the placement.
        Activity activity = Robolectric.buildActivity(WordOfDayWidgetConfigureActivity.class,
                new Intent(context, WordOfDayWidgetConfigureActivity.class)).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
