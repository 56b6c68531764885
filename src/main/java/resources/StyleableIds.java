package resources;

/**
 * Holds styleable ids under the names the code reads: every R.styleable entry, through inheritance.
 */
public abstract class StyleableIds extends com.bravolor.mainmodel.R.styleable {
}
