/*
 * Holds one reminder as public fields: its id, time of day, week days, title, firing count,
 * optional unit uid and the source of entries to show. Gson writes these fields to storage and
 * reads them back. Identity is the id alone, and getCalendar turns hour and minute into the next
 * moment to schedule.
 */
package com.bravolor.mainmodel.helper.Alarm;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmItem {
    public int id;
    public boolean enabled;
    public int hour;
    public int minute;
    public String title;
    public boolean is24hours;
    /**
     * Number of times the reminder has fired. The receiver increments it, and updateAlarmItem
     * keeps it through edits.
     */
    public int count = 0;

    /**
     * Calendar.DAY_OF_WEEK values, Sunday 1 to Saturday 7, on which the receiver shows a
     * notification; the single-argument constructor leaves this null.
     */
    public List<Integer> selectedDays;

    /**
     * Uid of the unit the item belongs to; in Single mode, items with a null uid are left out of
     * the filtered views.
     */
    public String appUnitUid;


    public SourceSet sourceSet;

    /**
     * Sets only the id, which is enough for lookups by id; initAlarmsFirstTime fills in the other
     * fields afterwards.
     */
    public AlarmItem(int id){
        this.id = id;
    }

    /**
     * Intent extra keys: ALARM_ID carries the reminder's id, and ITEM_ID carries the id of the
     * dictionary entry shown in the notification.
     */
    public static final String ALARM_ID = "alarm_id";
    public static final String ITEM_ID  = "item_id_from_alarm";

    public AlarmItem(int id, String title){
        this.id = id;
        this.title = title;
        selectedDays = new ArrayList<>();
    }

    /**
     * Only id is compared, so list contains, indexOf and remove in AlarmController find the stored
     * copy from any item with the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AlarmItem that = (AlarmItem) obj;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Gives today at hour:minute, with seconds set to id % 59, moved to tomorrow if that moment
     * has passed. For example, id 61 at 09:30 when it is 10:00 gives tomorrow at 09:30:02.
     * Milliseconds keep their current value from getInstance.
     */
    public Calendar getCalendar(){
        java.util.Calendar today = java.util.Calendar.getInstance();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, this.hour);
        calendar.set(java.util.Calendar.MINUTE, this.minute);
        int second = this.id % 59;
        calendar.set(java.util.Calendar.SECOND, second);
        if (calendar.before(today)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar;
    }

    /**
     * Pads to two digits: 7 gives 07, and 12 stays 12.
     */
    public String getHour(){
        return (this.hour < 10 ? "0" : "") + this.hour;
    }

    public String getMinute(){
        return (this.minute < 10 ? "0" : "") + this.minute;
    }

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Each constructor sets one source; source() reports the first non-null field in the order
     * random, favorite, history, bookmark, and returns Random when all are null.
     */
    public static class SourceSet {
        public AlarmSource.AlarmRandomSource randomSource;
        public AlarmSource.AlarmFavoriteSet favoriteSource;
        public AlarmSource.AlarmHistorySet historySource;
        public AlarmSource.AlarmBookmarkSource bookmarkSource;
        public AlarmSource.SourceType source(){
            if(randomSource != null)
                return AlarmSource.SourceType.Random;
            else if(favoriteSource != null)
                return AlarmSource.SourceType.Favorite;
            else if(historySource != null)
                return AlarmSource.SourceType.History;
            else if(bookmarkSource != null)
                return AlarmSource.SourceType.Bookmark;
            else
                return AlarmSource.SourceType.Random;
        }
        public SourceSet(AlarmSource.AlarmRandomSource randomSource){
            this.randomSource = randomSource;
        }
        public SourceSet(AlarmSource.AlarmFavoriteSet favoriteSource){
            this.favoriteSource = favoriteSource;
        }
        public SourceSet(AlarmSource.AlarmHistorySet historySet){
            this.historySource = historySet;
        }
        public SourceSet(AlarmSource.AlarmBookmarkSource bookmarkSource){
            this.bookmarkSource = bookmarkSource;
        }

        public AlarmSource.AlarmRandomSource getRandomSet(){
            return randomSource;
        }
        public AlarmSource.AlarmFavoriteSet getFavoriteSet(){
            return favoriteSource;
        }
        public AlarmSource.AlarmHistorySet getHistorySet(){
            return historySource;
        }
        public AlarmSource.AlarmBookmarkSource getBookmarkSet(){
            return bookmarkSource;
        }
    }
}
