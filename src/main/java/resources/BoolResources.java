package resources;

/**
 * Holds boolean ids under the names the code reads: every R.bool entry, through inheritance.
 */
public abstract class BoolResources extends com.bravolor.mainmodel.R.bool {
}
