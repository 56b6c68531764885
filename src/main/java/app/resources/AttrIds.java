package app.resources;

/**
 * Holds attribute ids under the names the code reads: every R.attr entry, through inheritance.
 */
public abstract class AttrIds extends com.bravolor.mainmodel.R.attr {
}
