package app.resources;

/**
 * Holds integer ids under the names the code reads: every R.integer entry, through inheritance.
 */
public abstract class IntegerIds extends com.bravolor.mainmodel.R.integer {
}
