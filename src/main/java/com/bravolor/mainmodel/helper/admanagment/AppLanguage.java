/*
 * Holds one or two locale strings and splits "language-country" strings on a hyphen to get either
 * part.
 */
package com.bravolor.mainmodel.helper.admanagment;

public class AppLanguage {
    public String locale1;
    /**
     * Left null when only the one-argument constructor is used.
     */
    public String locale2 = null;

    public AppLanguage(String locale1) {
        this.locale1 = locale1;
    }

    public AppLanguage(String locale1, String locale2) {
        this.locale1 = locale1;
        this.locale2 = locale2;
    }

    /**
     * Returns the part after the first hyphen, or the whole string if there is none: "en-US" gives
     * "US", "en" gives "en". Null or empty input gives "".
     */
    public static String getCountryCode(String localString) {
        if (localString == null || localString.isEmpty()) {
            return "";
        }

        final String[] split = localString.split("-");
        return split.length > 1 ? split[1] : split[0];
    }

    /**
     * Returns the part before the first hyphen: "en-US" and "en" both give "en"; null or empty
     * input gives "".
     */
    public static String getLanguageCode(String localString) {
        if (localString == null || localString.isEmpty()) {
            return "";
        }
        return localString.split("-")[0];

    }

    @Override
    public String toString() {
        return "AppLanguage{" +
                "locale1='" + locale1 + '\'' +
                ", locale2='" + locale2 + '\'' +
                '}';
    }
}
