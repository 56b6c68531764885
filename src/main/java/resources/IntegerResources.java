package resources;

/**
 * Holds integer ids under the names the code reads: every R.integer entry, through inheritance.
 */
public abstract class IntegerResources extends com.bravolor.mainmodel.R.integer {
}
