package app.resources;

/**
 * Holds style ids under the names the code reads: every R.style entry, through inheritance.
 */
public abstract class AuthThemeRes extends com.bravolor.mainmodel.R.style {
}
