package resources;

/**
 * Holds string ids under the names the code reads: every R.string entry, through inheritance.
 */
public abstract class StringResources extends com.bravolor.mainmodel.R.string {
}
