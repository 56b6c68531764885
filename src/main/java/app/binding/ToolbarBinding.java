package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import app.resources.IdRes;

/**
 * Binds an included toolbar; it has no getter for its root, so only actionContainer is reachable.
 */
public final class ToolbarBinding {
    private final LinearLayout root;

    public final LinearLayout actionContainer;

    private ToolbarBinding(LinearLayout root, LinearLayout actionContainer) {
        this.root = root;
        this.actionContainer = actionContainer;
    }

    public static ToolbarBinding bind(View rootView) {
        int id = IdRes.toolbar_actions;
        // The action container is the only child this toolbar needs.
        LinearLayout actionContainer = (LinearLayout) k1.a_2.a(rootView, id);
        if (actionContainer != null) {
            // The root is cast to LinearLayout only after the action container is found.
            return new ToolbarBinding((LinearLayout) rootView, actionContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
