/*
 * Inflates or wraps the drawer screen layout and resolves four required views: the content frame,
 * the drawer, the main content section and the navigation view. inflate creates the view tree and
 * hands its root to bind. bind checks each ID in a fixed order, delegates the main content section
 * to MainContentBinding, and throws on the first ID it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import views.ViewFinder;

public final class DrawerLayoutBinding {

    private final RelativeLayout rootView;

    public final FrameLayout contentFrame;

    public final DrawerLayout drawerLayout;

    public final MainContentBinding mainContent;

    public final NavigationView navigationView;

    private DrawerLayoutBinding(RelativeLayout rootView, FrameLayout contentFrame, DrawerLayout drawerLayout, MainContentBinding mainContent, NavigationView navigationView) {
        this.rootView = rootView;
        this.contentFrame = contentFrame;
        this.drawerLayout = drawerLayout;
        this.mainContent = mainContent;
        this.navigationView = navigationView;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    public static DrawerLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always called with attach set to false and the root is added by hand, so
     * bind receives the layout's own root rather than the parent; parent still supplies layout
     * params. Passing attachToParent true with a null parent throws on addView.
     */
    public static DrawerLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes.drawer_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * MainContentBinding.bind runs before navigation_view is checked, so a view missing inside the
     * main content section is reported first.
     */
    public static DrawerLayoutBinding bind(View rootView) {
        int id = IdRes.container;
        FrameLayout contentFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
        if (contentFrame != null) {
            id = IdRes.drawer_layout;
            DrawerLayout drawerLayout = (DrawerLayout) ViewFinder.findChildViewById(rootView, id);
            if (drawerLayout != null) {
                id = IdRes.main_content;
                View mainContentView = ViewFinder.findChildViewById(rootView, id);
                if (mainContentView != null) {
                    MainContentBinding mainContent = MainContentBinding.bind(mainContentView);
                    id = IdRes.navigation_view;
                    NavigationView navigationView = (NavigationView) ViewFinder.findChildViewById(rootView, id);
                    if (navigationView != null) {
                        return new DrawerLayoutBinding((RelativeLayout) rootView, contentFrame, drawerLayout, mainContent, navigationView);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
