/*
 * Resolves the app's UI language against a list of supported languages that init builds once, and
 * caches the results in static fields. init must run before getAppLanguage, because resolving
 * reads that list. getAppLanguage prefers the saved application language, then the device locale's
 * language, then the default code from resources. setLanguage saves a new code and clears the
 * cached language so the next call resolves again.
 */
package app.dictionary;

import android.content.Context;
import android.os.Build;

import com.bravolor.mainmodel.helper.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.resources.StringIds;

public  abstract class LocaleUtils {

    /**
     * Cached results of getAppLanguage. setLanguage clears currentLanguage, but currentCountry is
     * set once and never reset here.
     */
    public static String currentLanguage;
    public static String currentCountry;

    /**
     * From API 24 on, the first entry of the configuration's locale list is used; older versions
     * have only the single configuration locale.
     */
    public static Locale getLocale(Context context) {
        Locale locale =  null;
        if(Build.VERSION.SDK_INT >= 24) {
            locale = context.getResources().getConfiguration().getLocales().get(0);

        }
        else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }


    private static String fallbackLanguage = "en";
    private static List languages;
    private static String defaultLanguage;
    /**
     * Maps a language code to the second part of each "code-value" entry from the country list,
     * filled in init.
     */
    private static HashMap countryNames;

    /**
     * Equality and hash use only code, so a DictionaryEntry built from a code alone can be used to
     * test membership in languages.
     */
    public static  class DictionaryEntry {
        public String code;
        public String title;


        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof DictionaryEntry))
                return false;

            DictionaryEntry entry = (DictionaryEntry) obj;
            return (code != null ? code.equals(entry.code) : entry.code == null);
        }

        @Override
        public int hashCode() {
            int hashCode = code != null ? code.hashCode() : 0;
            return hashCode;
        }
        public DictionaryEntry(String code) {
            this.code = code;
        }

        public DictionaryEntry(String code, String title) {
            this.code = code;
            this.title = title;
        }

        @Override
        public String toString() {
            return   "key: " + code + "; \t title: " + title;
        }


    }

    public static String getAppLanguage(Context context) {

        // The country is taken from the device locale on the first call only and is kept
        // afterwards.
        if(currentCountry == null) {
            currentCountry = getLocale(context).getCountry();

        }

        if(currentLanguage != null) {
            return  currentLanguage;
        }

        String code = AppUtils.getApplicationLanguage(context);



        // A saved code is kept only if it is in the supported list. Otherwise the device language
        // is tried, and if that is unsupported too, defaultLanguage is used. For example, a saved
        // "" with device language "xx" not in the list resolves to defaultLanguage.
        if(code == null || code.isEmpty() || !languages.contains(new DictionaryEntry(code))) {

             code = getLocale(context).getLanguage();

            if(languages.contains( new DictionaryEntry(code))) {
                currentLanguage = code;
            }
            else {
                currentLanguage = defaultLanguage;
            }

        }
        else {

            if(languages.contains( new DictionaryEntry(code))) {
                currentLanguage = code;
            }
            else {

                currentLanguage = fallbackLanguage;
            }


        }
        return currentLanguage;
    }



    public static List getLanguages() {
        return languages;
    }

    public static void init(Context context) {
        // Runs once: later calls return immediately, even with a different context, so the lists
        // reflect the first context used.
        if(languages != null )
            return;

        String[] langCodes = AppUtils.getUiAvailableLanguages(context);
        String[] languageNames = AppUtils.getUiLanguageTitles(context);
        String[] countryCodes = AppUtils.getUiLanguageCountries(context);
        defaultLanguage = context.getResources().getString(StringIds.defaultLanguageCode);

        countryNames = new HashMap();
        for (String langNamesMapString : countryCodes){
            // Splits on "-": "de-Deutsch" maps de to Deutsch, an entry without "-" is skipped, and
            // in "a-b-c" only a to b is kept.
            String[] langNamesMapEntry = langNamesMapString.split("-");

            if(langNamesMapEntry.length > 1)
                countryNames.put(langNamesMapEntry[0], langNamesMapEntry[1]);

        }

        HashMap languageNamesMap = new HashMap();
        for (String langNamesMapString : languageNames){
            String[] langNamesMapEntry = langNamesMapString.split("-");

            if(langNamesMapEntry.length > 1)
                languageNamesMap.put(langNamesMapEntry[0], langNamesMapEntry[1]);

        }


        languages = new ArrayList();
        // Keeps the order of the available codes and drops any code that has no title, so
        // getLanguages may be shorter than the code list.
        for (String languageKey : langCodes) {


            if(languageNamesMap.containsKey(languageKey)) {
                DictionaryEntry entry = new DictionaryEntry(languageKey, (String)languageNamesMap.get(languageKey));
                languages.add(entry);
            }
        }
    }


    public static void setLanguage(Context context, String languageKey) {
        AppUtils.setApplicationLanguage(context, languageKey);
        // Clearing the cache makes the next getAppLanguage call resolve again from the saved value.
        currentLanguage = null;
    }


}
