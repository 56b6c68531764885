/*
 * Exposes four integer drawable identifiers as static constants.
 */
package app.resources;

public abstract class DrawableIds {
    public static final int drawableA;
    public static final int drawableB;
    public static final int drawableC;
    public static final int drawableD;
    
    static {
        // The four values are consecutive, each one greater than the previous.
        drawableA = 2130837504;
        drawableB = 2130837505;
        drawableC = 2130837506;
        drawableD = 2130837507;
    }
}
