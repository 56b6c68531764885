package app.resources;

/**
 * Holds view ids under the names the code reads: every R.id entry, through inheritance.
 */
public abstract class IdRes extends com.bravolor.mainmodel.R.id {
}
