package app.resources;

/**
 * Holds drawable ids under the names the code reads: every R.drawable entry, through inheritance.
 */
public abstract class DrawableRes extends com.bravolor.mainmodel.R.drawable {
}
