package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * Binds the whole screen; the header, toolbar and title bar are nested bindings, each checking its
 * own children.
 */
public final class ScreenBinding {
    private final ConstraintLayout root;

    public final RelativeItemBinding header;

    public final ConstraintLayout mainLayout;

    public final FrameLayout frameContainer;

    public final LinearLayout contentLayout;

    public final ToolbarBinding toolbar;

    public final TitleBinding titleBar;

    private ScreenBinding(ConstraintLayout root, RelativeItemBinding header,
                          LinearLayout contentLayout, ToolbarBinding toolbar,
                          ConstraintLayout mainLayout, TitleBinding titleBar,
                          FrameLayout frameContainer) {
        this.root = root;
        this.header = header;
        this.contentLayout = contentLayout;
        this.toolbar = toolbar;
        this.mainLayout = mainLayout;
        this.titleBar = titleBar;
        this.frameContainer = frameContainer;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public static ScreenBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                        boolean attachToParent) {
        // Inflated unattached so bind gets the ConstraintLayout root; it is added to parent
        // afterwards when asked.
        View root = inflater.inflate(LayoutRes.screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenBinding bind(View rootView) {
        int id = IdRes.screen_header;
        // Included layouts are taken as plain Views and passed to their own bind; their ids must
        // be on the included root.
        View headerView = k1.a_2.a(rootView, id);
        if (headerView != null) {
            // RelativeItemBinding.bind runs before the later lookups, so its failure ends binding
            // the rest of the screen.
            RelativeItemBinding header = RelativeItemBinding.bind(headerView);
            id = IdRes.screen_content;
            LinearLayout contentLayout = (LinearLayout) k1.a_2.a(rootView, id);
            if (contentLayout != null) {
                id = IdRes.screen_toolbar;
                View toolbarView = k1.a_2.a(rootView, id);
                if (toolbarView != null) {
                    ToolbarBinding toolbar = ToolbarBinding.bind(toolbarView);
                    // The root is cast after the toolbar is bound, so a wrong root type shows up
                    // only once the header, content and toolbar are all found.
                    ConstraintLayout mainLayout = (ConstraintLayout) rootView;
                    id = IdRes.screen_title_bar;
                    View titleView = k1.a_2.a(rootView, id);
                    if (titleView != null) {
                        // TitleBinding.bind needs this view to be a ConstraintLayout, or its cast
                        // throws.
                        TitleBinding titleBar = TitleBinding.bind(titleView);
                        id = IdRes.screen_frame;
                        FrameLayout frameContainer = (FrameLayout) k1.a_2.a(rootView, id);
                        if (frameContainer != null) {
                            // mainLayout is passed as both the root and the main layout field.
                            return new ScreenBinding(mainLayout,
                                    header,
                                    contentLayout,
                                    toolbar,
                                    mainLayout,
                                    titleBar,
                                    frameContainer);
                        }
                    }
                }
            }
        }
        // Only ids looked up directly in this method reach here; nested bind calls throw their own
        // errors.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
