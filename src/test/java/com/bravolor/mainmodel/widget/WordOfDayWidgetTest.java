/*
 * Robolectric tests place WordOfDayWidget instances in the shadow AppWidgetManager and drive them
 * through broadcasts and through clicks on the views their RemoteViews render. setUp prepares the
 * dictionary with MainScreen.prepare and keeps its database helper for checks on favourites and
 * entry details. The helpers store a widget type and send a reload, send a broadcast and idle,
 * click a view and return the redrawn widget, and dig the list adapter intent out of Robolectric's
 * records. The tests cover headers per type, random reloads, favourite toggling, opening entries
 * from the widget and from its list rows, speaking through SpeechService, and the refresh alarm.
 */
package com.bravolor.mainmodel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;


import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.services.SpeechService;
import org.robolectric.shadows.ShadowTextToSpeech;


import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import app.dictionary.DictItem;
import app.resources.ColorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import app.widget.WidgetListFactory;
import app.history.MainScreen;
import app.widget.WidgetPrefs;

/** The word-of-day widget placed under Robolectric's AppWidgetManager, on the shipped dictionary. */
@RunWith(RobolectricTestRunner.class)
public class WordOfDayWidgetTest {
    private Application context;
    private AppDatabaseHelper db;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = MainScreen.prepare();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    private int placeWidget(int type) {
        int id = widgets.createWidget(WordOfDayWidget.class, LayoutRes.wordOfDayWidget);
        // The type must be stored before the reload broadcast. An unset type renders the noItem
        // title, as the first test shows.
        WidgetPrefs.INSTANCE.putValue(context, id, "widget_type", type);
        send(WordOfDayWidget.ACTION_RELOAD, id);
        return id;
    }

    private void send(String action, int id) {
        // The component is set explicitly, so only WordOfDayWidget receives the broadcast. The
        // idle that follows delivers it and runs what the receiver posts.
        context.sendBroadcast(new Intent(context, WordOfDayWidget.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View click(int widgetId, int viewId) {
        // performClick fires the PendingIntent that the RemoteViews set on that view. The view is
        // fetched again after idling, so callers see the redraw the click caused rather than the
        // old tree.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widgetId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** The intent the widget's RemoteViews gave its list (the host binds WidgetService with it). */
    private Intent adapterIntent(int widgetId) {
        // Reads private Robolectric and RemoteViews fields (widgetInfos, lastRemoteViews,
        // mActions). setRemoteAdapter records its intent as a SetRemoteViewsAdapterIntent action.
        // The first such action wins; if there is none, the test fails with an AssertionError.
        Object info = ((java.util.Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(widgetId);
        RemoteViews views = ReflectionHelpers.getField(info, "lastRemoteViews");
        for (Object action : (java.util.List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent"))
                return ReflectionHelpers.getField(action, "mIntent");
        }
        throw new AssertionError("no adapter intent");
    }

    @Test
    public void eachTypeShowsAnEntryOfTheDictionaryUnderItsHeaderAndAnUnsetTypeShowsNone() {
        int unset = widgets.createWidget(WordOfDayWidget.class, LayoutRes.wordOfDayWidget);
        // createWidget runs the provider's update itself. With no stored type, the widget must
        // show the noItem title.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(StringIds.noItem), text(unset, IdRes.title));

        // Indexed by type - 1: type 1 is daily, 2 special, 3 random and 4 byLink.
        int[] headers = {StringIds.titleDaily, StringIds.titleSpecial, StringIds.titleRandom, StringIds.titleByLink};
        for (int type = 1; type <= 4; type++) {
            int id = widgets.createWidget(WordOfDayWidget.class, LayoutRes.wordOfDayWidget);
            WidgetPrefs.INSTANCE.putValue(context, id, "widget_type", type);
            // the 10-minute alarm's broadcast refreshes every placed widget
            send(WordOfDayWidget.ACTION_UPDATE, 0);
            MainScreen.idOf(text(id, IdRes.title));
            assertEquals(context.getString(headers[type - 1]), text(id, IdRes.header));
        }
    }

    @Test
    public void reloadOfTheRandomTypePicksAgain() {
        int id = placeWidget(3);
        String first = text(id, IdRes.title);
        String shown = first;
        // A random pick may repeat the same word, so one reload proves nothing. The loop reloads
        // until the title changes, and the test fails only if all 30 reloads repeat the first
        // word.
        for (int i = 0; i < 30 && shown.equals(first); i++) {
            click(id, IdRes.reload);
            shown = text(id, IdRes.title);
        }
        assertNotEquals(first, shown);
        MainScreen.idOf(shown);
    }

    @Test
    public void favouriteButtonMarksTheShownEntryInFavoritesAndASecondTapClearsIt() {
        int id = placeWidget(1);
        int item = MainScreen.idOf(text(id, IdRes.title));

        View view = click(id, IdRes.favorite);
        assertTrue(db.getFavoriteItemIds(0, 0).contains(item));
        // getCreatedFromResId shows which resource the icon was last drawn from: favoriteOn after
        // the first tap, favoriteOff after the second.
        assertEquals(ColorRes.favoriteOn, shadowOf(((ImageView) view.findViewById(IdRes.favorite)).getDrawable()).getCreatedFromResId());

        view = click(id, IdRes.favorite);
        assertFalse(db.getFavoriteItemIds(0, 0).contains(item));
        assertEquals(ColorRes.favoriteOff, shadowOf(((ImageView) view.findViewById(IdRes.favorite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapOpensTheShownEntryInMainActivity() {
        int id = placeWidget(1);
        int item = MainScreen.idOf(text(id, IdRes.title));

        click(id, IdRes.widgetRoot);
        // The widget's click must have started exactly this activity. getNextStartedActivity
        // consumes it from the shadow's queue.
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // The intent is replayed into a real MainActivity. After idling, the description_fragment
        // must carry the shown entry's id under ITEM_ID_KEY.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment entry = activity.getSupportFragmentManager().findFragmentByTag("description_fragment");
        assertEquals(item, entry.requireArguments().getInt(DictItem.ITEM_ID_KEY));
    }

    @Test
    public void listRowShowsTheEntryTextAndItsTapOpensTheEntry() {
        int id = placeWidget(1);
        int item = MainScreen.idOf(text(id, IdRes.title));
        // the adapter intent the widget gave its list, as the host hands it to WidgetService
        Intent serviceIntent = adapterIntent(id);
        WidgetService service = Robolectric.buildService(WidgetService.class, serviceIntent).create().get();
        // RemoteViewsFactory hosts call onCreate before anything else, so the test does the same
        // before getCount.
        WidgetListFactory rows = (WidgetListFactory) service.onGetViewFactory(serviceIntent);
        rows.onCreate();

        // A type 1 widget is expected to list exactly one row.
        assertEquals(1, rows.getCount());
        // apply inflates the row's RemoteViews with no parent, giving a plain view to read the
        // text from.
        View row = rows.getViewAt(0).apply(context, null);
        String body = ((TextView) row.findViewById(app.resources.R.id.list_item_text)).getText().toString();
        assertFalse(body.isEmpty());

        // the host merges the row's fill-in extras into the list's template broadcast
        context.sendBroadcast(new Intent(context, WordOfDayWidget.class)
                .setAction(WordOfDayWidget.ACTION_WORD_LIST_CLICK).putExtra("item_id", item));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(item, open.getIntExtra(DictItem.ITEM_ID_KEY, -1));
    }

    @Test
    public void speakerStartsSpeechServiceWhichSpeaksTheShownWordInItsLanguage() {
        int id = placeWidget(1);
        String word = text(id, IdRes.title);
        int lang = db.getItemDetails(MainScreen.idOf(word), false, false).lang;

        click(id, IdRes.speaker);
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(SpeechService.class.getName(), start.getComponent().getClassName());
        // An entry with lang 1 must use the second TTS language and any other value the first. The
        // locale string is passed on unchanged as EXTRA_LOCALE.
        assertEquals(lang == 1 ? AppUtils.getTtsSecondLang(context) : AppUtils.getTtsFirstLang(context),
                start.getStringExtra("EXTRA_LOCALE"));
        // the engine has a regional voice for the word's language
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(start.getStringExtra("EXTRA_LOCALE")));
        // This repeats the init sequence of SpeechServiceTest's helper, using the exact intent the
        // widget started.
        Robolectric.buildService(SpeechService.class, start).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(word, shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void firstWidgetSetsTheTenMinuteAlarmAndRemovingTheLastCancelsIt() {
        // Makes AlarmManager report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, 0);
        // A second enable must not add a second alarm, so the count stays at 1.
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, 0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // 10 × 60 × 1000 = 600000 ms, the repeating interval expected of the refresh alarm.
        assertEquals(10 * 60 * 1000L, alarms.getScheduledAlarms().get(0).getIntervalMs());

        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, 0);
        // Disabling, which happens when the last widget is removed, must leave no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
