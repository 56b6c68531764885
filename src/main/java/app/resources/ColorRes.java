package app.resources;

/**
 * Holds drawable ids under the names the code reads: every R.drawable entry, through inheritance.
 */
public abstract class ColorRes extends com.bravolor.mainmodel.R.drawable {
}
