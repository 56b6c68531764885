package app.resources;

/**
 * Holds menu ids under the names the code reads: every R.menu entry, through inheritance.
 */
public abstract class MenuRes extends com.bravolor.mainmodel.R.menu {
}
