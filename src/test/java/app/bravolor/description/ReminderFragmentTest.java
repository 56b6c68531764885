/*
 * Runs MainActivity with the reminders page as the start page and tests reminders end to end. It
 * covers adding and editing through the alarm dialog, the toasts that refuse bad input, scheduling
 * through AlarmManager, firing the scheduled PendingIntent into a notification, bulk menu actions,
 * rescheduling after boot and the exact-alarm permission card. setUp writes the preferences before
 * any start(), so the activity reads them when it is created. The helpers share the controller
 * field set by start(), and every UI step is followed by idle() so posted work runs before
 * assertions. scheduled() merges the alarms seen by the application's and the activity's
 * AlarmManager shadows.
 */
package app.bravolor.description;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.history.MainScreen;
import app.resources.IdRes;
import app.resources.StringIds;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.dpro.widgets.WeekdaysPicker;

/** The reminders page (page 11): alarms added in the edit dialog, scheduled, fired and re-registered. */
@RunWith(RobolectricTestRunner.class)
public class ReminderFragmentTest {

    private Context context;
    private ActivityController<MainActivity> controller;
    private AlarmManager alarmManager;
    private AppDatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        helper = MainScreen.prepare();
        // Exact alarms are allowed by default; the permission tests turn this off before start().
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The start-page preference makes the activity open on page 11. commit() writes
        // synchronously, so the values exist before the activity is built.
        context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                .edit().putInt("default_start_page", 11)
                // the first start's default reminders have a test of their own
                .putBoolean("is_reminder_first_time_init", true).commit();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, and the idle after it lets
        // the page finish its posted loading.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    private void idle() {
        // Advancing the main looper's clock by 500 ms also runs delayed tasks due within that
        // span, not only those ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private ReminderFragment page() {
        // Returns the first ReminderFragment that has a view; instances without one are skipped.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ReminderFragment && f.getView() != null) return (ReminderFragment) f;
        }
        throw new AssertionError("reminders page not shown");
    }

    private RecyclerView list() {
        RecyclerView list = page().getView().findViewById(IdRes.reminderRecyclerView);
        // Robolectric performs no layout pass of its own, so the list is measured and laid out in
        // a 1000 by 2000 box to make its rows exist as children. Without this, getChildAt returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private void menu(int itemId) {
        // Clicks the options menu item by id, then idles so the dialog or scheduling it starts is
        // done.
        shadowOf(controller.get()).clickMenuItem(itemId);
        idle();
    }

    /**
     * Presses the positive button of the most recently shown dialog, so it must follow right after
     * the action that opened a confirmation.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private DialogFragment editDialog() {
        // The dialog may be shown from the page's child fragment manager or from the activity's,
        // so both are searched under the same tag.
        Fragment dialog = page().getChildFragmentManager().findFragmentByTag("alarm_dialog");
        if (dialog == null) dialog = controller.get().getSupportFragmentManager().findFragmentByTag("alarm_dialog");
        assertNotNull("edit dialog", dialog);
        return (DialogFragment) dialog;
    }

    /** Fills the add dialog (menu "add") and saves it. */
    private void addReminder(int hour, int minute, List<Integer> days, int sourceLabel) {
        menu(IdRes.addAlarmMenuItem);
        save(hour, minute, days, sourceLabel);
    }

    /**
     * Sets the time, weekdays and source on the dialog that is already open, then presses save. It
     * is used after the add menu and also to retry a refused dialog.
     */
    private void save(int hour, int minute, List<Integer> days, int sourceLabel) {
        android.app.Dialog dialog = editDialog().getDialog();
        TimePicker time = dialog.findViewById(IdRes.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        ((WeekdaysPicker) dialog.findViewById(IdRes.daysPicker)).setSelectedDays(days);
        Spinner source = dialog.findViewById(IdRes.sourceSpinner);
        // The source is picked by comparing each spinner item with the label's string; if none
        // matches, the spinner keeps its current selection.
        for (int i = 0; i < source.getCount(); i++) {
            if (context.getString(sourceLabel).equals(source.getItemAtPosition(i))) source.setSelection(i);
        }
        dialog.findViewById(IdRes.saveButton).performClick();
        idle();
    }

    /**
     * Weekday of today plus offset in Calendar numbering, 1 for Sunday to 7 for Saturday; on a
     * Saturday, day(1) wraps round to 1.
     */
    private static int day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /** Alarms set through the page (the activity's AlarmManager) and through receivers (the application's). */
    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        // Copied into a new list so adding the other manager's alarms leaves the shadow's own list
        // unchanged.
        List<ShadowAlarmManager.ScheduledAlarm> all = new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms());
        AlarmManager pages = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
        // The activity's AlarmManager is only added when it is a different instance, which keeps
        // one alarm from being counted twice.
        if (pages != alarmManager) all.addAll(shadowOf(pages).getScheduledAlarms());
        return all;
    }

    @Test
    public void theFirstStartAddsTwoDefaultRemindersOnce() {
        // Removing the flag lets the first start seed its default reminders.
        context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                .edit().remove("is_reminder_first_time_init").commit();
        start();
        // A second start must not seed them again, so the count stays at 2.
        start();
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        int on = 0;
        for (int i = 0; i < 2; i++)
            if (((SwitchCompat) list.getChildAt(i).findViewById(IdRes.alarmItemSwitch)).isChecked()) on++;
        assertEquals("one default reminder is on", 1, on);
    }

    @Test
    public void aReminderFromFavoritesIsListedAndScheduledAtItsNextTime() {
        // cat becomes a favourite, so the favourites source has an entry to draw from.
        helper.toggleFavorite(MainScreen.idOf("cat"), false);
        start();

        addReminder(7, 30, Arrays.asList(day(0), day(1)), StringIds.alarmSourceFavorite);

        RecyclerView list = list();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertTrue(((SwitchCompat) row.findViewById(IdRes.alarmItemSwitch)).isChecked());
        // Once a reminder exists, the empty-state view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, page().getView().findViewById(IdRes.reminderEmptyView).getVisibility());

        assertEquals(1, scheduled().size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Each reminder is one repeating wakeup alarm with a one-day interval; the weekday filter
        // applies when it fires, as firingOnADayNotChosenPostsNothing shows.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        long now = System.currentTimeMillis();
        // The first trigger is the next 7:30 after now: at 08:00 that is tomorrow's, at 06:00
        // today's, and in both cases it is within one day.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }

    @Test
    public void aFavoritesReminderWithNoFavoritesOrNoDaysIsRefused() {
        start();

        // No favourite exists yet, so saving with the favourites source is refused with a toast
        // and the dialog stays open.
        addReminder(7, 30, Arrays.asList(day(0)), StringIds.alarmSourceFavorite);
        assertEquals(context.getString(StringIds.alarmSourceEmpty), ShadowToast.getTextOfLatestToast());

        // save() is called without the menu because the refused dialog is still shown; an empty
        // day list is refused even with the random source.
        save(7, 30, Arrays.asList(), StringIds.alarmSourceRandom);
        assertEquals(context.getString(StringIds.alarmDaysRequired), ShadowToast.getTextOfLatestToast());

        // Neither attempt stored a row or scheduled an alarm.
        assertEquals(0, list().getAdapter().getItemCount());
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void firingOnAChosenDayPostsAFavoriteWhoseTapOpensTheEntry() throws Exception {
        int cat = MainScreen.idOf("cat");
        helper.toggleFavorite(cat, false);
        start();
        addReminder(7, 30, Arrays.asList(day(0), day(2)), StringIds.alarmSourceFavorite);

        // Sending the PendingIntent delivers the alarm now, and today is a chosen day because
        // day(0) is in the list.
        scheduled().get(0).operation.send();
        idle();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("cat"));
        // The content intent targets MainActivity and carries the entry id under
        // item_id_from_alarm.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(cat, tap.getIntExtra("item_id_from_alarm", -1));

        // Launching the activity with that intent must show the entry page for the same id.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
        idle();
        Fragment entry = opened.get().getSupportFragmentManager().findFragmentByTag("description_fragment");
        assertNotNull("entry opened", entry);
        assertEquals(cat, entry.getArguments().getInt("item_id"));
    }

    @Test
    public void firingOnADayNotChosenPostsNothing() throws Exception {
        helper.toggleFavorite(MainScreen.idOf("cat"), false);
        start();
        // Today is left out of the days, so firing now must post nothing.
        addReminder(7, 30, Arrays.asList(day(1), day(2)), StringIds.alarmSourceFavorite);

        scheduled().get(0).operation.send();
        idle();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // The repeating alarm stays registered after a skipped day.
        assertEquals(1, scheduled().size());
    }

    @Test
    public void switchingOffCancelsAndDisableAllCancelsEveryAlarm() {
        start();
        addReminder(7, 30, Arrays.asList(day(0)), StringIds.alarmSourceRandom);
        addReminder(8, 15, Arrays.asList(day(0)), StringIds.alarmSourceRandom);
        assertEquals(2, scheduled().size());

        // Clicking one row's switch turns that reminder off and cancels only its alarm.
        list().getChildAt(0).findViewById(IdRes.alarmItemSwitch).performClick();
        idle();
        assertEquals(1, scheduled().size());

        // Enable all re-registers the switched-off reminder as well.
        menu(IdRes.enableAllMenuItem);
        assertEquals(2, scheduled().size());

        menu(IdRes.disableAllMenuItem);
        // Disable all cancels every alarm after confirmation but keeps the rows, now switched off.
        confirm();
        assertTrue(scheduled().isEmpty());
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(((SwitchCompat) list.getChildAt(1).findViewById(IdRes.alarmItemSwitch)).isChecked());

        // Clear all removes the rows themselves, again after confirmation.
        menu(IdRes.clearAllMenuItem);
        confirm();
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void aReminderIsEditedAndDeletedFromItsRow() {
        start();
        addReminder(7, 30, Arrays.asList(day(0)), StringIds.alarmSourceRandom);

        // Tapping a row opens the same dialog for editing the reminder.
        list().getChildAt(0).performClick();
        idle();
        android.app.Dialog dialog = editDialog().getDialog();
        ((TextView) dialog.findViewById(IdRes.titleEdit)).setText("Morning words");
        ((TimePicker) dialog.findViewById(IdRes.timePicker)).setHour(9);
        dialog.findViewById(IdRes.saveButton).performClick();
        idle();

        View row = list().getChildAt(0);
        assertEquals("Morning words", ((TextView) row.findViewById(IdRes.alarmItemTitle)).getText().toString());
        // The time text may or may not carry a leading zero, so both forms are accepted.
        assertTrue(((TextView) row.findViewById(IdRes.alarmItemTime)).getText().toString().startsWith("9:30")
                || ((TextView) row.findViewById(IdRes.alarmItemTime)).getText().toString().startsWith("09:30"));

        list().getChildAt(0).performClick();
        idle();
        // Delete asks for confirmation; after it, both the row and its alarm are gone.
        editDialog().getDialog().findViewById(IdRes.deleteButton).performClick();
        idle();
        confirm();
        assertEquals(0, list().getAdapter().getItemCount());
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void afterBootTheEnabledRemindersAreScheduledAgain() {
        start();
        addReminder(7, 30, Arrays.asList(day(0)), StringIds.alarmSourceRandom);
        addReminder(8, 15, Arrays.asList(day(0)), StringIds.alarmSourceRandom);
        // The first row is switched off; the hour check at the end shows the reminder left on is
        // the 7:30 one.
        list().getChildAt(0).findViewById(IdRes.alarmItemSwitch).performClick();
        idle();
        // a reboot drops every alarm
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled()) {
            // Each alarm is cancelled on both managers and the PendingIntent itself is cancelled,
            // so scheduled() sees none, as after a reboot.
            alarmManager.cancel(alarm.operation);
            ((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            alarm.operation.cancel();
        }
        assertTrue(scheduled().isEmpty());

        // The boot broadcast must register again only the reminder that is still enabled.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(1, scheduled().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled().get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void withoutTheExactAlarmPermissionAReminderIsStillScheduled() {
        // Without the exact-alarm permission, the reminder is still registered.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        start();
        addReminder(7, 30, Arrays.asList(day(0)), StringIds.alarmSourceRandom);
        assertEquals(1, scheduled().size());
    }

    @Test
    public void withoutTheExactAlarmPermissionTheCardOpensItsSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        start();

        // The card shows while exact alarms cannot be scheduled, and its button starts the system
        // screen for granting them.
        View card = page().getView().findViewById(IdRes.permissionWarning);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.findViewById(IdRes.permissionWarningButton).performClick();

        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
    }
}
