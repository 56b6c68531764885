/*
 * Handles two kinds of broadcast. After boot, or a change to the exact-alarm permission, it
 * registers all stored reminders again. For a reminder alarm, it loads the item, skips days that
 * are not selected, counts the firing and, in Single mode, loads the item's unit. It then builds
 * search filters from the item's source, asks the database for a random matching entry and posts
 * its title and shortened body as a notification. An alarm whose item is missing or disabled is
 * cancelled.
 */
package com.bravolor.mainmodel.helper.Alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.SearchFilters;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;

import java.util.ArrayList;
import java.util.Calendar;

import app.donate.WordGeneratorDialog;

import compat.ChannelFactory;

import app.resources.ColorRes;
import app.resources.StringIds;

import app.dictionary.DictItem;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String default_notification_channel_id = "default" ;
    public static final String NOTIFICATION_CHANNEL_ID = "10001" ;

    /**
     * Posts a high-priority notification that opens cls with the entry id and alarm id. The
     * notification id is alarmId + 10000, so a new firing of the same reminder replaces its
     * earlier notification.
     */
    public static void showNotification(Context context, int itemId, int alarmId, Class<?> cls, Spanned text, String title){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String id;
        // On Android O and later the channel is created on every call; for a channel that already
        // exists, the system only updates its name and description.
        id = context.getPackageName()+".reminder";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannelHelper.prepareNotificationChannels();
            String channelName = context.getString(StringIds.reminderChannelName);
            String description = context.getString(StringIds.reminderChannelName);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = ChannelFactory.createChannel(id, channelName, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, id)
                        .setSmallIcon(ColorRes.notificationIcon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setColor(AppUtils.getPrimaryColor(context))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true);
        Intent resultIntent = new Intent(context, cls);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance forward and delivers the intent to
        // it, rather than stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A unique action per firing keeps these request-code-0 PendingIntents from matching one
        // another, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
        // notification.
        resultIntent.setAction("reminder_"+alarmId+"_"+System.currentTimeMillis());
        resultIntent.putExtra(AlarmItem.ITEM_ID, itemId);
        resultIntent.putExtra(AlarmItem.ALARM_ID, alarmId);
        resultIntent.putExtra("FROM_NOTIFICATION",true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(alarmId + 10000, mBuilder.build());
    }

    private static final String TAG = "devtag";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "devtagalarm: onReceiver"+intent.getAction());
        AlarmController controller = new AlarmController(context);
        if(intent.getAction() != null && context != null){
            // Boot and permission broadcasts carry no alarm id, so they only rebuild the alarms
            // from storage and stop.
            if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)){
                AlarmController.registerAlarms(context);
                return;
            } else if(intent.getAction().equalsIgnoreCase("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")){
                AlarmController.registerAlarms(context);
                return;
            }
        }

        // Any other broadcast without an alarm id is ignored.
        if(!intent.hasExtra(AlarmItem.ALARM_ID)){
            return;
        }
        int alarmId = intent.getExtras().getInt(AlarmItem.ALARM_ID);
        AlarmItem alarmItem = controller.getAlarmItem(alarmId);

        if(alarmItem != null && alarmItem.enabled){
            Calendar calendar = Calendar.getInstance();
            // The alarm repeats every day, so days not in selectedDays are dropped here, before
            // the count is increased.
            if(!alarmItem.selectedDays.contains(calendar.get(Calendar.DAY_OF_WEEK))){
                return;
            }
            // The count is saved before the checks below, so a firing that ends up showing nothing
            // still counts.
            alarmItem.count = alarmItem.count + 1;
            controller.updateAlarmItemCount(alarmItem);
            if(AppUtils.getAppType(context) == AppUtils.AppType.Single){
                // In Single mode the item must name a unit that getAppUnit finds and whose
                // database file is available; DictionaryConfiguration is initialised with that
                // unit before the database helper is obtained.
                if(alarmItem.appUnitUid == null || alarmItem.appUnitUid.trim().isEmpty() || !AppUnitUtils.isDatabaseFileAvailable(alarmItem.appUnitUid, context)
                        || DictionaryConfiguration.getAppUnit(alarmItem.appUnitUid, context) == null){
                    return;
                }
                DictionaryConfiguration.init(context, DictionaryConfiguration.getAppUnit(alarmItem.appUnitUid, context));
            }
            final AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(context, null);
            ArrayList<SearchFilters.SearchFilter> searchFilters = new ArrayList<>();
            // Sources are checked in the order favorite, history, bookmark, random, and the first
            // non-null one decides the filter; if none is set, the list stays empty and the method
            // returns.
            if(alarmItem.sourceSet.getFavoriteSet() != null){
                searchFilters.add(new SearchFilters.SearchFilter(SearchFilters.FilterType.FAVORITE));
            }else if(alarmItem.sourceSet.getHistorySet() != null){
                searchFilters.add(new SearchFilters.HistoryFilter());
            }else if(alarmItem.sourceSet.getBookmarkSet() != null){
                SearchFilters.BookmarkFilter searchFilter = new SearchFilters.BookmarkFilter(SearchFilters.FilterType.BOOKMARK);
                searchFilter.bookmarkIds.addAll(alarmItem.sourceSet.getBookmarkSet().bookmarks);
                searchFilters.add(searchFilter);
            }else if(alarmItem.sourceSet.getRandomSet() != null){
                // With category mode on, the random source's categories go into a CATEGORY filter,
                // and no ids are added when there are none; otherwise an ALL filter is limited to
                // the source's language.
                if(AppUtils.isCategoryModeEnabled(context)){
                    SearchFilters.BookmarkFilter searchFilter = new SearchFilters.BookmarkFilter(SearchFilters.FilterType.CATEGORY);
                    if(alarmItem.sourceSet.getRandomSet().categories != null){
                        searchFilter.bookmarkIds.addAll(alarmItem.sourceSet.getRandomSet().categories);
                    }
                    searchFilters.add(searchFilter);
                }else {
                    SearchFilters.SearchFilter searchFilter = new SearchFilters.SearchFilter(SearchFilters.FilterType.ALL);
                    searchFilter.language = alarmItem.sourceSet.getRandomSet().language;
                    searchFilters.add(searchFilter);
                }
            }
            if(searchFilters.size() == 0){
                return;
            }
            AppUtils.saveLastDescriptionSource(context, -1);
            int itemId = databaseHelper.findAdjacentItemId(searchFilters, WordGeneratorDialog.GeneratorType.TYPE_RANDOM, -1);
            // A negative id means no entry matched the filters.
            if(itemId < 0){
                return;
            }
            final DictItem item = databaseHelper.getItemDetails(itemId, false, false);
            if(item == null){
                return;
            }
            String description = "";
            // A body is decompressed only when compression is supported and the entry is neither
            // edited nor added; otherwise its bytes are read as text directly. If decompression
            // fails, the entry title is used as the description.
            if(!AppUtils.isCompressorSupported(context) || item.isEdited || item.isAdded){
                description = new String(item.body);
            }else {
                try {
                    description = Helper.decompressGzip(item.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    description = item.title;
                }
            }
            String category = "";
            if(AppUtils.isCategoryModeEnabled(context) && item.categoryItem != null){
                category = "<i>("+item.categoryItem.title+")</i><br>";
            }

            String alarmTitle = alarmItem.title;
            description = "<b>"+item.title+"</b><br>"+category+description;
            // The cut happens before Html.fromHtml, so its 100 characters include markup; a
            // 140-character string keeps its first 100 characters followed by "...".
            if(description.length() > 100){
                description = description.substring(0, 100)+"...";
            }
            showNotification(context, itemId, alarmId, MainActivity.class, Html.fromHtml(description), alarmTitle);
        }else {
            // A missing or disabled item has its alarm cancelled, so the daily repeat stops.
            AlarmController.cancelAlarm(context, alarmId);
        }
    }
}
