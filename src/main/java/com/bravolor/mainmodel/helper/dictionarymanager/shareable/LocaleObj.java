/*
 * Each object is both an entry (lang and data) and a container (list); getData resolves a language
 * against the list.
 */
package com.bravolor.mainmodel.helper.dictionarymanager.shareable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A localized value of an app unit, read from the catalogue's JSON: a list holding one entry per
 * language code ("1" and "2" stand for the unit's first and second language).
 */
public class LocaleObj {
    public String lang;
    public String data;
    public List<LocaleObj> list = new ArrayList<>();

    /**
     * The entry whose lang matches, ignoring case; else the first entry; null when the list is
     * empty or missing.
     */
    public String getData(String language) {
        // With no list, the object's own data is returned, so a single entry can be read directly.
        if (list == null || list.isEmpty())
            return data;
        for (LocaleObj entry : list) {
            // The match ignores case under English rules, so EN matches en; language must not be
            // null once an entry has a lang.
            if (entry.lang != null && entry.lang.toLowerCase(Locale.ENGLISH).equals(language.toLowerCase(Locale.ENGLISH)))
                return entry.data;
        }
        return list.get(0).data;
    }
}
