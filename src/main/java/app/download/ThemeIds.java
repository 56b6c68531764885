/*
 * Holds two fixed integer resource ids, one for a light and one for a dark theme.
 */
package app.download;

public abstract class ThemeIds {

    public static final int lightThemeId;
    public static final int darkThemeId;


    static {
        lightThemeId = 2132017508;
        darkThemeId = 2132017509;
    }
}
