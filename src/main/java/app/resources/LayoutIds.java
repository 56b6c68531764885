/*
 * Holds two integer layout identifiers as static constants, assigned once at class initialization.
 */
package app.resources;

public abstract class LayoutIds {
    public static final int layoutA;
    public static final int layoutB;
    
    static {
        layoutA = 2132213761;
        layoutB = 2132213771;
    }
}
