/*
 * Holds text in several locales as child entries added by chaining add or addDefault after build,
 * and picks the text for a device locale. A single instance serves both as a container, using
 * list, and as one entry, using text, locale and isDefault.
 */
package com.bravolor.mainmodel.helper.admanagment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleString {
    public String text;
    public String locale;

    /**
     * Null on entries made by add, which getText treats the same as false.
     */
    public Boolean isDefault;

    public List<LocaleString> list;

    public LocaleString() {
        //will be used in building
    }

    public LocaleString(String text, String locale) {
        this.text = text;
        this.locale = locale;
    }

    public LocaleString(String text, String locale, boolean isDefault) {
        this.text = text;
        this.locale = locale;
        this.isDefault = isDefault;
    }

    public static LocaleString build() {
        return new LocaleString();
    }

    /**
     * Creates the list on first use and appends a non-default entry; calling it twice with the
     * same locale keeps both, and getText returns the earlier one.
     */
    public LocaleString add(String locale, String text) {
        if(list == null) {
            list = new ArrayList<>();
        }

        final LocaleString localeString = new LocaleString(text, locale);
        list.add(localeString);
        return this;
    }

    public LocaleString addDefault(String locale, String text) {
        if(list == null) {
            list = new ArrayList<>();
        }

        final LocaleString localeString = new LocaleString(text, locale, true);
        list.add(localeString);
        return this;
    }

    /**
     * Scans entries in order and returns the first whose locale equals deviceLocale ignoring case.
     * Without a match it returns the last default entry seen, or else the first entry. Example:
     * with ("en","Hi") and default ("fa","Salam"), "FA" returns "Salam" and "de" also returns
     * "Salam"; with no default, "de" returns "Hi". An empty list returns "unknown".
     */
    public String getText(String deviceLocale) {
        if (this.list.size() == 0)
            return "unknown";

        String resultText = this.list.get(0).text;
        for (LocaleString localeString : this.list) {
            if (localeString.isDefault != null && localeString.isDefault) {
                resultText = localeString.text;
            }
            // Lower-casing with Locale.ENGLISH keeps the comparison independent of the device's
            // own case rules.
            if (localeString.locale.toLowerCase(Locale.ENGLISH).equals(deviceLocale.toLowerCase(Locale.ENGLISH))) {
                return localeString.text;
            }
        }
        return resultText;
    }

    @Override
    public String toString() {
        return "LocaleString{" +
                "text='" + text + '\'' +
                ", locale='" + locale + '\'' +
                ", isDefault=" + isDefault +
                ", list=" + list +
                '}';
    }
}
