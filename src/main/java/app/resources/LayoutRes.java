package app.resources;

/**
 * Holds layout ids under the names the code reads: every R.layout entry, through inheritance.
 */
public abstract class LayoutRes extends com.bravolor.mainmodel.R.layout {
}
