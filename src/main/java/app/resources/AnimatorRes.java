package app.resources;

/**
 * Holds animator ids under the names the code reads: every R.animator entry, through inheritance.
 */
public abstract class AnimatorRes extends com.bravolor.mainmodel.R.animator {
}
