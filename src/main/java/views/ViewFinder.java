/*
 * Looks up a view by id below a root view, returning null when nothing matches or the root is not
 * a ViewGroup.
 */
package views;

import android.view.View;
import android.view.ViewGroup;

/**
 * View lookup for the binding classes: searches the root's direct children (and their
 * descendants), not the root itself, so an included layout carries its id on its own root.
 */
public abstract class ViewFinder {

    public static View findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup))
            return null;
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        // Children are tried in order and the first match wins, so with duplicate ids the subtree
        // of the earliest child decides.
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            View view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null)
                return view;
        }
        return null;
    }
}
