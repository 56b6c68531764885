/*
 * Holds an ordered list of app ids for one category, built by chaining add calls after build, and
 * checks whether an id belongs to it; the static strings give names for category and language
 * values.
 */
package com.bravolor.mainmodel.helper.admanagment;

import java.util.ArrayList;
import java.util.List;

public class AppCategory
{
    /**
     * Stays null until the first add call, so contains must only be used after at least one add.
     */
    public List<AppCategoryItem> list;

    public static String None = "none";

    public static String Medical = "medical";
    public static String Law = "law";
    public static String Poet = "poet";

    public static String En = "en";
    public static String Ar = "ar";
    public static String Fa = "fa";
    public static String Tr = "tr";
    public static String Ka = "ka";
    public static String De = "de";
    public static String Fr = "fr";
    public static String Ru = "ru";
    public static String Uz = "uz";
    public static String Tt = "tt";
    public static String It = "it";
    public static String Ky = "ky";
    public static String Kk = "kk";
    public static String Pl = "pl";
    public static String Tk = "tk";
    public static String Az = "az";
    public static String Et = "et";
    public static String Es = "es";
    public static String Ja = "ja";
    public static String Hi = "hi";
    public static String Zh = "zh";
    public static String Cs = "cs";
    public static String Nl = "nl";
    public static String Uk = "uk";
    public static String Lv = "lv";
    public static String Be = "be";
    public static String Tg = "tg";
    public static String Bg = "bg";
    public static String El = "el";
    public static String Fi = "fi";

    public static AppCategory build() {
        return new AppCategory();
    }

    /**
     * Each item gets the list size at the time of adding as its position, so ids added as "a",
     * "b", "c" get 0, 1 and 2; duplicates are not rejected. Returns this for chaining.
     */
    public AppCategory add(String appId) {
        if (list == null) {
            list = new ArrayList<>();
        }

        list.add(new AppCategoryItem(list.size(), appId));
        return this;
    }

    public boolean contains(String appId) {
        // Wraps the id in a new item and relies on the item's equality, not on the position
        // assigned in add.
        return list.contains(new AppCategoryItem(appId));
    }
}
