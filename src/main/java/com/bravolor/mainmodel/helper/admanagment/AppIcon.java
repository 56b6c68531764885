/*
 * Holds one icon location with optional per-language overrides, and getPath chooses between them
 * at read time.
 */
package com.bravolor.mainmodel.helper.admanagment;

import androidx.annotation.Keep;

/**
 * The icon of an app in the apps list: an image URL, or a URL template where %s stands for the
 * package id. localePaths may give another path per language (the entries' text is the path).
 */
@Keep
public class AppIcon {

    public String path;

    public LocaleString localePaths;

    public AppIcon() {
    }

    /**
     * The path for the language, else the plain path.
     */
    public String getPath(String language) {
        // A localePaths whose list is null or empty counts as absent, so path is used. Otherwise
        // path is ignored and the language choice is left entirely to LocaleString.getText.
        if (localePaths != null && localePaths.list != null && !localePaths.list.isEmpty()) {
            return localePaths.getText(language);
        }
        return path;
    }

    @Override
    public String toString() {
        return "AppIcon{path='" + path + "', localePaths=" + localePaths + '}';
    }
}
