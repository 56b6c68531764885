/*
 * Inflates or wraps the item list layout and resolves its required header, icon, buttons, close
 * image, content and footer containers, recycler view and exit row into public fields. inflate
 * builds the view tree, optionally under a parent, and passes its root to bind. bind looks the
 * views up in a fixed order and throws at the first one that is missing, so a returned binding has
 * every field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import views.ViewFinder;

/**
 * Binds the item list layout (the app promotion dialog); all eleven child views are required.
 */
public final class ItemListBinding {

    /**
     * Root of the inflated tree, private and reachable only through getRoot. bind casts the passed
     * view to LinearLayout, so binding any other root type fails with ClassCastException.
     */
    private final LinearLayout rootView;

    public final LinearLayout headerLayout;

    public final ImageView icon;

    public final Button firstButton;

    public final LinearLayout contentLayout;

    public final LinearLayout footerLayout;

    /**
     * Only looked up here; bind sets no adapter or layout manager, so the caller has to supply
     * both before any items appear.
     */
    public final RecyclerView recyclerView;

    public final Button secondButton;

    public final ImageView closeButton;

    public final Button cancelButton;

    public final LinearLayout exitLayout;

    public final Button exitButton;

    private ItemListBinding(LinearLayout rootView, LinearLayout headerLayout, ImageView icon, Button firstButton, LinearLayout contentLayout, LinearLayout footerLayout, RecyclerView recyclerView, Button secondButton, ImageView closeButton, Button cancelButton, LinearLayout exitLayout, Button exitButton) {
        this.rootView = rootView;
        this.headerLayout = headerLayout;
        this.icon = icon;
        this.firstButton = firstButton;
        this.contentLayout = contentLayout;
        this.footerLayout = footerLayout;
        this.recyclerView = recyclerView;
        this.secondButton = secondButton;
        this.closeButton = closeButton;
        this.cancelButton = cancelButton;
        this.exitLayout = exitLayout;
        this.exitButton = exitButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and no attaching, so the inflater ignores layout params declared on the
     * layout's root element.
     */
    public static ItemListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attach set to false and adds the root to parent separately, so bind always
     * receives the item list root. When attachToParent is true, parent must not be null.
     */
    public static ItemListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.item_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks run in field order, header first and exit button last, and id is overwritten before
     * each lookup so the message names exactly the view that was not found. Example: if header,
     * icon and first button are found but content_layout is absent, id equals IdRes.content_layout
     * when the nested checks fall through to the throw.
     */
    public static ItemListBinding bind(View rootView) {
        int id = IdRes.header_layout;
        LinearLayout headerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
        if (headerLayout != null) {
            id = IdRes.icon;
            ImageView icon = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (icon != null) {
                id = IdRes.first_button;
                Button firstButton = (Button) ViewFinder.findChildViewById(rootView, id);
                if (firstButton != null) {
                    id = IdRes.content_layout;
                    LinearLayout contentLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                    if (contentLayout != null) {
                        id = IdRes.footer_layout;
                        LinearLayout footerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                        if (footerLayout != null) {
                            id = IdRes.recycler_view;
                            RecyclerView recyclerView = (RecyclerView) ViewFinder.findChildViewById(rootView, id);
                            if (recyclerView != null) {
                                id = IdRes.second_button;
                                Button secondButton = (Button) ViewFinder.findChildViewById(rootView, id);
                                if (secondButton != null) {
                                    id = IdRes.close_button;
                                    ImageView closeButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
                                    if (closeButton != null) {
                                        id = IdRes.cancel_button;
                                        Button cancelButton = (Button) ViewFinder.findChildViewById(rootView, id);
                                        if (cancelButton != null) {
                                            id = IdRes.exit_layout;
                                            LinearLayout exitLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                                            if (exitLayout != null) {
                                                id = IdRes.exit_button;
                                                Button exitButton = (Button) ViewFinder.findChildViewById(rootView, id);
                                                if (exitButton != null) {
                                                    return new ItemListBinding((LinearLayout) rootView, headerLayout, icon, firstButton, contentLayout, footerLayout, recyclerView, secondButton, closeButton, cancelButton, exitLayout, exitButton);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns the numeric ID into its
        // package:type/name form and throws Resources.NotFoundException if the ID is not a valid
        // resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
