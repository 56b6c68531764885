/*
 * Exposes four fixed integer color identifiers as static constants.
 */
package app.resources;

public abstract class ColorIds extends com.bravolor.mainmodel.R.color {
    public static final int colorA;
    public static final int colorB;
    public static final int colorC;
    public static final int colorD;
    
    static {
        // Each blank final field must be assigned exactly once here, during class initialization.
        colorA = 2131099764;
        colorB = 2131099845;
        colorC = 2131100620;
        colorD = 2131100632;
    }
}
