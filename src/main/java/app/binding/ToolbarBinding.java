/*
 * Wraps an existing toolbar view, finding its one required LinearLayout child with findViewById
 * and casting the root to LinearLayout; ScreenBinding calls bind for its toolbar section.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import app.resources.IdRes;

/**
 * Binds an included toolbar; it has no getter for its root, so only container is reachable.
 */
public final class ToolbarBinding {
    private final LinearLayout root;

    public final LinearLayout container;

    private ToolbarBinding(LinearLayout root, LinearLayout container) {
        this.root = root;
        this.container = container;
    }

    public static ToolbarBinding bind(View rootView) {
        int id = IdRes.toolbar_actions;
        LinearLayout container = (LinearLayout) rootView.findViewById(id);
        if (container != null) {
            return new ToolbarBinding((LinearLayout) rootView, container);
        }
        // Reached only when toolbar_actions is absent, so the message always names that id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
