/*
 * Returns localized short weekday names, caching the name array and the locale it was built for in
 * static fields.
 */
package com.bravolor.mainmodel.helper.Alarm;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Locale;

import app.dictionary.LocaleUtils;

public class AlarmUtils {

    private static String[] dayNames;
    private static Locale currentLocale;

    /**
     * day uses Calendar.DAY_OF_WEEK numbering, 1 for Sunday to 7 for Saturday, which matches the
     * indexes of getShortWeekdays. The cache is rebuilt whenever the locale's language differs
     * from the cached one.
     */
    public static String getWeekdayShortName(int day, Context activity){
        if(currentLocale == null){
            currentLocale = LocaleUtils.getLocale(activity);
        }
        if(!currentLocale.getLanguage().equals(LocaleUtils.getLocale(activity).getLanguage())){
            dayNames = null;
            currentLocale = LocaleUtils.getLocale(activity);
        }
        if(dayNames == null){
            dayNames = new DateFormatSymbols(LocaleUtils.getLocale(activity)).getShortWeekdays();
        }
        return dayNames[day];
    }
}
