/*
 * Inflates or wraps the screen layout. It hands three included views to RelativeItemBinding,
 * ToolbarBinding and TitleBinding, and finds a LinearLayout and a FrameLayout directly. bind uses
 * findViewById for each top-level id, passes each included view to the matching bind as soon as it
 * is found, and builds the binding only when every step succeeds. A missing top-level view raises
 * a NullPointerException naming its id.
 */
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
 * Binds the whole screen; the header, board and title bar are nested bindings, each checking its
 * own children.
 */
public final class ScreenBinding {
    private final ConstraintLayout root;

    public final RelativeItemBinding header;

    public final ConstraintLayout mainLayout;

    public final FrameLayout dialogContainer;

    public final LinearLayout keyboardContainer;

    public final ToolbarBinding board;

    public final TitleBinding loading;

    /**
     * bind passes the same ConstraintLayout as root and as mainLayout, so getRoot() and mainLayout
     * are one view.
     */
    private ScreenBinding(ConstraintLayout root, RelativeItemBinding header,
                          LinearLayout keyboardContainer, ToolbarBinding board,
                          ConstraintLayout mainLayout, TitleBinding loading,
                          FrameLayout dialogContainer) {
        this.root = root;
        this.header = header;
        this.keyboardContainer = keyboardContainer;
        this.board = board;
        this.mainLayout = mainLayout;
        this.loading = loading;
        this.dialogContainer = dialogContainer;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public static ScreenBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                        boolean attachToParent) {
        // false keeps the inflater from attaching the view; when attachToParent is true, parent
        // must be non-null for addView.
        View root = inflater.inflate(LayoutRes.screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenBinding bind(View rootView) {
        int id = IdRes.screen_header;
        View headerView = rootView.findViewById(id);
        if (headerView != null) {
            // The header is bound right after it is found and before the content lookup. Any
            // exception thrown by a nested bind propagates from that call, so this method's own
            // message is not reached.
            RelativeItemBinding header = RelativeItemBinding.bind(headerView);
            id = IdRes.screen_content;
            LinearLayout keyboardContainer = (LinearLayout) rootView.findViewById(id);
            if (keyboardContainer != null) {
                id = IdRes.screen_toolbar;
                View boardView = rootView.findViewById(id);
                if (boardView != null) {
                    // ToolbarBinding.bind throws its own NullPointerException naming
                    // toolbar_actions if that child is missing, before the root cast or any later
                    // lookup.
                    ToolbarBinding board = ToolbarBinding.bind(boardView);
                    // The root is cast after the board is bound, so a wrong root type shows up
                    // only once the header, content and board are all found.
                    ConstraintLayout mainLayout = (ConstraintLayout) rootView;
                    id = IdRes.screen_title_bar;
                    View loadingView = rootView.findViewById(id);
                    if (loadingView != null) {
                        // TitleBinding.bind likewise throws for a missing title_bar_text before
                        // screen_frame is looked up.
                        TitleBinding loading = TitleBinding.bind(loadingView);
                        id = IdRes.screen_frame;
                        FrameLayout dialogContainer = (FrameLayout) rootView.findViewById(id);
                        if (dialogContainer != null) {
                            return new ScreenBinding(mainLayout,
                                    header,
                                    keyboardContainer,
                                    board,
                                    mainLayout,
                                    loading,
                                    dialogContainer);
                        }
                    }
                }
            }
        }
        // Only top-level ids reach this message. For example, with header and content present but
        // no toolbar, id is screen_toolbar here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
