/*
 * Keeps the user's reminders as JSON in a private preferences file and mirrors each enabled item
 * with a daily repeating AlarmManager broadcast to AlarmReceiver. Changes follow one path: load
 * the whole list, change it, save it back, then add or cancel the system alarm for the affected
 * ids. Each alarm is identified by a broadcast PendingIntent whose request code is the item id
 * plus 10000, so addAlarm, cancelAlarm and hasAlarm must build it the same way to refer to the
 * same alarm. In Single app mode, clearAll, disableAll, enableAll and getAlarmItems see only items
 * tagged with the active unit's uid.
 */
package com.bravolor.mainmodel.helper.Alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.internal.GsonTypes;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import app.resources.StringIds;

/**
 * Instance methods use the stored context for preferences, alarms and app-mode checks; the static
 * helpers take a context argument and create a controller when they need the stored list.
 */
public class AlarmController{

    /**
     * Key of the JSON list inside the preferences file.
     */
    public static final String KEY_ALARM_ITEMS = "KEY_ALARM_ITEMS";
    private Context activity;
    /**
     * Name of the private preferences file that holds the list.
     */
    private static final String KEY_PREFERENCE =  "REMINDER_PREFERENCES";

    public AlarmController(Context ctx){
        this.activity = ctx;
    }





    /**
     * Schedules a repeating wake-up broadcast for the id, first at the moment in c and then about
     * once a day; an existing alarm for the id is cancelled first so the new time replaces it. The
     * receiver component is enabled here, and the id travels as an extra so the receiver can look
     * up the item. If the AlarmManager is null, nothing is scheduled and no error is raised.
     */
    private static void addAlarm(Context ctx, int alarmId, @NonNull Calendar c) {
        if (hasAlarm(ctx, alarmId)) {
            cancelAlarm(ctx, alarmId);
        }

        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.putExtra(AlarmItem.ALARM_ID, alarmId);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Extras are ignored when the system matches PendingIntents, so cancelAlarm can rebuild
        // this one from the request code and receiver class alone.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, alarmId + 10000, intent, PendingIntent.FLAG_IMMUTABLE);
        ctx.getPackageManager().setComponentEnabledSetting(new ComponentName(ctx, AlarmReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        if(alarm != null){
            // Inexact repeating lets the system shift deliveries; because it fires every day, the
            // week-day check is done in the receiver.
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * Cancelling the PendingIntent as well as the alarm is what makes hasAlarm's FLAG_NO_CREATE
     * lookup return null for this id afterwards.
     */
    static void cancelAlarm(Context context, int alarmId) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, alarmId + 10000, intent, PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        pi.cancel();
    }

    /**
     * Gives any stored item whose minute lies outside 0–59 a random minute, and saves the list
     * once if any item changed. An enabled item is rescheduled only when an alarm already exists
     * for it; a disabled one has its alarm cancelled.
     */
    public static void fixAlarmsBug(Context ctx){
        AlarmController controller = new AlarmController(ctx);
        List<AlarmItem> list = controller.load();
        boolean hasChange = false;
        for (AlarmItem item : list){
            if(item.minute > 59 || item.minute < 0){
                // nextInt(51) gives 0–50, so the new minute is 5–55.
                item.minute = new Random().nextInt(51)+5;
                if(item.enabled){
                    if (hasAlarm(ctx, item.id)) {
                        cancelAlarm(ctx, item.id);
                        addAlarm(ctx, item.id, item.getCalendar());
                    }
                }else {
                    cancelAlarm(ctx, item.id);
                }
                hasChange = true;
            }
        }
        if(hasChange){
            controller.save(list);
        }
    }

    /**
     * Returns the first generic argument of the class's direct superclass, e.g. String for a class
     * extending ArrayList<String>; a superclass without type arguments makes the cast throw
     * ClassCastException.
     */
    static Type getSuperclassTypeParameter(Class<?> subclass)
    {
        Type superclass = subclass.getGenericSuperclass();
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return GsonTypes.canonicalize(parameterized.getActualTypeArguments()[0]);
    }
    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
     * a matching one exists, as addAlarm leaves it and cancelAlarm removes it. A null context
     * counts as no alarm.
     */
    public static boolean hasAlarm(Context ctx, final int alarmId) {
        if (ctx == null)
            return false;

        boolean found = false;

        Intent test = new Intent(ctx, AlarmReceiver.class);
        test.putExtra(AlarmItem.ALARM_ID, alarmId);
        PendingIntent pending = PendingIntent.getBroadcast(ctx, alarmId + 10000, test, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null)
            found = true;

        return found;
    }

    /**
     * Runs until a stored flag is set: creates two reminders for every week day with a random
     * source, the first disabled at 15:05–15:55 and the second enabled at a random time between
     * 13:05 and 19:55. In Single mode both are tagged with the active unit's uid. The flag is
     * written only after both items are added.
     */
    public static void initAlarmsFirstTime(Context context) {
        if(!(Boolean) AppUtils.getFilterPreferenceValue(context,"is_reminder_first_time_init",false)){
            AlarmController alarmController = new AlarmController(context);
            // getNextId reads the saved list, and the first item is saved before the second id is
            // taken, so the second id is one higher.
            AlarmItem alarmItem = new AlarmItem(alarmController.getNextId());
            alarmItem.title = context.getString(StringIds.reminderTitle)+" "+alarmItem.id;
            alarmItem.is24hours = AppUtils.is24HourFormat(context);
            alarmItem.hour = 15;
            alarmItem.minute = new Random().nextInt(51)+5;
            // Calendar.DAY_OF_WEEK numbers Sunday 1 through Saturday 7, so this list covers all
            // seven days.
            alarmItem.selectedDays = Arrays.asList(2, 3, 4, 5, 6, 7, 1);
            alarmItem.sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmRandomSource(2));
            alarmItem.enabled = false;
            if(AppUtils.getAppType(context) == AppUtils.AppType.Single && DictionaryConfiguration.getActiveAppUnit(context) != null) {
                alarmItem.appUnitUid = DictionaryConfiguration.getActiveAppUnit(context).getUid();
            }
            alarmController.addAlarmItem(alarmItem);

            AlarmItem alarmItem2 = new AlarmItem(alarmController.getNextId());
            alarmItem2.title = context.getString(StringIds.reminderTitle)+" "+alarmItem2.id;
            alarmItem2.is24hours = AppUtils.is24HourFormat(context);
            alarmItem2.hour = 14;
            // nextInt(7) gives 0–6, so the hour is 13–19.
            alarmItem2.hour = new Random().nextInt(7)+13;
            alarmItem2.minute = new Random().nextInt(51)+5;
            alarmItem2.selectedDays = Arrays.asList(2, 3, 4, 5, 6, 7, 1);
            alarmItem2.sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmRandomSource(2));
            alarmItem2.enabled = true;
            if(AppUtils.getAppType(context) == AppUtils.AppType.Single && DictionaryConfiguration.getActiveAppUnit(context) != null) {
                alarmItem2.appUnitUid = DictionaryConfiguration.getActiveAppUnit(context).getUid();
            }
            alarmController.addAlarmItem(alarmItem2);
            AppUtils.saveFilterPreferenceCompat(context,"is_reminder_first_time_init",true);
        }
    }

    /**
     * Each call parses a fresh mutable list. When nothing usable is stored, fromJson returns null
     * and an empty list is returned in its place.
     */
    private List<AlarmItem> load(){
        SharedPreferences pref = activity.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
        String itemNames = pref.getString(KEY_ALARM_ITEMS, "");
        // The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
        // builds AlarmItem objects rather than maps.
        Type listType = new TypeToken<ArrayList<AlarmItem>>(){}.getType();
        List<AlarmItem> itemList = new Gson().fromJson(itemNames, listType);
        if(itemList == null) {
            itemList = new ArrayList<>();
        }
        return itemList;
    }



    /**
     * Makes the system alarms match the stored list, as needed after a reboot: enabled items with
     * no live alarm are scheduled at their next time, and disabled ones are cancelled. Alarms that
     * already exist are left as they are, so their times are not recomputed.
     */
    public static void registerAlarms(Context context){
        AlarmController controller = new AlarmController(context);
        List<AlarmItem> itemList = controller.load();
        for (AlarmItem item: itemList) {
            if(item.enabled){
                if(!hasAlarm(context, item.id)) {
                    addAlarm(context, item.id, item.getCalendar());
                }
            }else {
                cancelAlarm(context, item.id);
            }
        }
    }

    /**
     * Overwrites the whole stored list; apply writes to disk in the background, but later reads in
     * this process see the new value at once.
     */
    private void save(List<AlarmItem> list){
        SharedPreferences pref = activity.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String itemNames = new Gson().toJson(list);
        editor.putString(KEY_ALARM_ITEMS, itemNames);
        editor.apply();
    }

    /**
     * Appends without checking whether the id is already stored, so ids should come from
     * getNextId; the alarm is then scheduled at the item's next time.
     */
    public void addAlarmItem(AlarmItem item){
        List<AlarmItem> itemList = load();
        itemList.add(item);
        save(itemList);
        addAlarm(activity, item.id, item.getCalendar());
    }

    /**
     * Adjusts flags in memory only: an item marked enabled is switched off when no alarm exists
     * for its id. Nothing is saved.
     */
    public void checkAlarmItemsStatus(List<AlarmItem> itemList){
        for (AlarmItem item: itemList) {
            if(item.enabled){
                item.enabled = hasAlarm(activity, item.id);
            }
        }
    }
    /**
     * In Single mode only the active unit's items are cancelled and removed; items of other units
     * stay in storage.
     */
    public void clearAll(){
        List<AlarmItem> all = load();
        List<AlarmItem> list = all;
        if(AppUtils.getAppType(activity) == AppUtils.AppType.Single&& DictionaryConfiguration.getActiveAppUnit(activity) != null){
            final AppUnit currentUnit = DictionaryConfiguration.getActiveAppUnit(activity);
            // Items without a unit uid never match, so in Single mode untagged items are left
            // alone.
            list = new ArrayList<>(Collections2.filter(list, input -> {
                if(input.appUnitUid != null){
                    return input.appUnitUid.equals(currentUnit.getUid());
                }
                return false;
            }));
        }
        for (AlarmItem item: list) {
            cancelAlarm(activity, item.id);
        }
        // Removal matches by id through AlarmItem.equals. Removing against a copy matters when
        // list and all are the same object (no Single filter), and the list then ends up empty.
        all.removeAll(new ArrayList<>(list));
        save(all);
    }

    /**
     * In Single mode only the active unit's items are disabled; items of other units stay in
     * storage.
     */
    public void disableAll(){
        List<AlarmItem> all = load();
        List<AlarmItem> list = all;
        if(AppUtils.getAppType(activity) == AppUtils.AppType.Single && DictionaryConfiguration.getActiveAppUnit(activity) != null){
            final AppUnit currentUnit = DictionaryConfiguration.getActiveAppUnit(activity);
            list = new ArrayList<>(Collections2.filter(list, input -> {
                if(input.appUnitUid != null){
                    return input.appUnitUid.equals(currentUnit.getUid());
                }
                return false;
            }));
        }
        // The filtered items are the same objects that all holds, so the flag set here is what
        // save(all) writes.
        for (AlarmItem item: list) {
            cancelAlarm(activity, item.id);
            item.enabled = false;
        }
        save(all);
    }

    /**
     * Sets the flag on the stored item with the same id when there is one, saves, then schedules
     * or cancels the system alarm using the passed item's time. An id that is not stored still has
     * its alarm changed, but nothing is added to storage.
     */
    public void enableAlarmItem(AlarmItem item, boolean enable){
        List<AlarmItem> itemList = load();
        if(itemList.contains(item)){
            AlarmItem fItem = itemList.get(itemList.indexOf(item));
            fItem.enabled = enable;
        }
        save(itemList);
        if(enable){
            if(!hasAlarm(activity, item.id)){
                addAlarm(activity, item.id, item.getCalendar());
            }
        }else {
            cancelAlarm(activity, item.id);
        }
    }

    /**
     * Same filtering as disableAll: only the active unit's items are enabled.
     */
    public void enableAll(){
        List<AlarmItem> all = load();
        List<AlarmItem> list = all;
        if(AppUtils.getAppType(activity) == AppUtils.AppType.Single && DictionaryConfiguration.getActiveAppUnit(activity) != null){
            final AppUnit currentUnit = DictionaryConfiguration.getActiveAppUnit(activity);
            list = new ArrayList<>(Collections2.filter(list, input -> {
                if(input.appUnitUid != null){
                    return input.appUnitUid.equals(currentUnit.getUid());
                }
                return false;
            }));
        }
        for (AlarmItem item: list) {
            // addAlarm cancels any existing alarm first, so every affected item is rescheduled at
            // its next time, even one that is already enabled.
            addAlarm(activity, item.id, item.getCalendar());
            item.enabled = true;
        }
        save(all);
    }

    /**
     * The lookup works with a bare new AlarmItem(id) because equals compares only ids; returns
     * null when no stored item has the id.
     */
    public AlarmItem getAlarmItem(int id){
        List<AlarmItem> list = load();
        if(list.contains(new AlarmItem(id))){
            return list.get(list.indexOf(new AlarmItem(id)));
        }
        return null;
    }

    /**
     * Returns the stored items, in Single mode only those tagged with the active unit, ordered
     * from highest id to lowest.
     */
    public List<AlarmItem> getAlarmItems(){
        List<AlarmItem> list = load();
        if(AppUtils.getAppType(activity) == AppUtils.AppType.Single&& DictionaryConfiguration.getActiveAppUnit(activity) != null){
            final AppUnit currentUnit = DictionaryConfiguration.getActiveAppUnit(activity);
            list = new ArrayList<>(Collections2.filter(list, input -> {
                if(input.appUnitUid != null){
                    return input.appUnitUid.equals(currentUnit.getUid());
                }
                return false;
            }));
        }
        Collections.sort(list, new Comparator<AlarmItem>() {
            @Override
            public int compare(AlarmItem left, AlarmItem right) {
                // Returns 1 when left has the smaller id, so larger ids sort first; ids 1, 3, 2
                // come out as 3, 2, 1.
                return left.id < right.id ? 1 : -1;
            }
        });
        return list;
    }



    /**
     * One more than the largest stored id, or 1 for an empty list; stored ids 2 and 5 give 6.
     */
    public int getNextId(){
        int max = 0;
        for (AlarmItem item: load()) {
            if(max < item.id)
                max = item.id;
        }
        return max + 1;
    }

    /**
     * Removes the stored item with this id if there is one, and cancels its alarm in either case.
     */
    public void removeAlarmItem(int id){
        List<AlarmItem> itemList = load();
        itemList.remove(new AlarmItem(id));
        save(itemList);
        cancelAlarm(activity, id);
    }

    /**
     * Replaces the stored item with the given one but keeps the stored count, so editing a
     * reminder does not reset its firing count. The replacement goes to the end of the list; an
     * item that is not already stored is not added. Only an enabled item's alarm is touched, by
     * cancelling it and scheduling it again at the new time.
     */
    public void updateAlarmItem(AlarmItem item){
        List<AlarmItem> itemList = load();
        if(itemList.contains(item)){
            int count = itemList.get(itemList.indexOf(item)).count;
            itemList.remove(new AlarmItem(item.id));
            item.count = count;
            itemList.add(item);
        }
        if(item.enabled){
            cancelAlarm(activity, item.id);
            addAlarm(activity, item.id, item.getCalendar());
        }
        save(itemList);
    }

    /**
     * Stores the given item as it is, count included, in place of the one with the same id, and
     * leaves the alarm alone; the receiver calls this after each counted firing.
     */
    public void updateAlarmItemCount(AlarmItem item){
        List<AlarmItem> itemList = load();
        if(itemList.contains(item)){
            itemList.remove(new AlarmItem(item.id));
            itemList.add(item);
        }
        save(itemList);
    }
}
