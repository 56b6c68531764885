package app.resources;

/**
 * Holds array ids under the names the code reads: every R.array entry, through inheritance.
 */
public abstract class AppResources extends com.bravolor.mainmodel.R.array {
}
