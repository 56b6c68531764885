package app.resources;

/**
 * Holds animation ids under the names the code reads: every R.anim entry, through inheritance.
 */
public abstract class SlideAnimations extends com.bravolor.mainmodel.R.anim {
}
