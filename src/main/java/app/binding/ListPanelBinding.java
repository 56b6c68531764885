/*
 * Inflates or wraps the list-panel layout and finds a title TextView, a RecyclerView and an
 * empty-state TextView, keeping them with the LinearLayout root. bind checks them in that order
 * and throws a NullPointerException naming the first id it cannot find.
 */
package app.binding;

import views.ViewFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;
import app.resources.LayoutRes;

public final class ListPanelBinding {
    private final LinearLayout root;

    public final RecyclerView recyclerView;

    public final TextView titleView;

    public final TextView emptyView;

    /**
     * titleView and emptyView share a type, so swapping them here would still compile and expose
     * the wrong text view.
     */
    private ListPanelBinding(LinearLayout root, TextView titleView,
                             RecyclerView recyclerView, TextView emptyView) {
        this.root = root;
        this.titleView = titleView;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static ListPanelBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                           boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.list_panel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ListPanelBinding bind(View rootView) {
        // id tracks the current lookup. For example, with title and recycler present but no empty
        // view, the message names list_panel_empty. The root is cast only after all three are
        // found.
        int id = IdRes.list_panel_title;
        TextView titleView = (TextView) ViewFinder.findChildViewById(rootView, id);
        if (titleView != null) {
            id = IdRes.list_panel_recycler;
            RecyclerView recyclerView = (RecyclerView) ViewFinder.findChildViewById(rootView, id);
            if (recyclerView != null) {
                id = IdRes.list_panel_empty;
                TextView emptyView = (TextView) ViewFinder.findChildViewById(rootView, id);
                if (emptyView != null) {
                    return new ListPanelBinding((LinearLayout) rootView, titleView, recyclerView, emptyView);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
