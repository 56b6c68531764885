/*
 * Wraps an existing search-bar view, finding three ImageViews, a SearchView and a LinearLayout
 * container in a fixed order and storing them with the LinearLayout root. bind is the only entry
 * point; SettingsBinding calls it for its included search bar. There is no inflate method and no
 * getter for the root.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.resources.IdRes;
import views.ViewFinder;
import com.bravolor.mainmodel.screen.search.SearchView;

public final class SearchBarBinding {
    private final LinearLayout root;

    public final ImageView settingsButton;

    public final ImageView pasteButton;

    public final LinearLayout container;

    public final ImageView actionButton;

    public final SearchView searchInput;

    /**
     * Three ImageView parameters appear here, so settingsButton, pasteButton and actionButton must
     * be passed in the order bind uses. A swap would compile silently.
     */
    private SearchBarBinding(LinearLayout root, ImageView settingsButton,
                             ImageView pasteButton, SearchView searchInput,
                             ImageView actionButton, LinearLayout container) {
        this.root = root;
        this.settingsButton = settingsButton;
        this.pasteButton = pasteButton;
        this.searchInput = searchInput;
        this.actionButton = actionButton;
        this.container = container;
    }

    public static SearchBarBinding bind(View rootView) {
        // Settings, paste, input, action and container are all required; the first one missing stops the
        // chain.
        int id = IdRes.search_bar_settings;
        ImageView settingsButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
        if (settingsButton != null) {
            id = IdRes.search_bar_paste;
            ImageView pasteButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (pasteButton != null) {
                id = IdRes.search_bar_input;
                SearchView searchInput = (SearchView) ViewFinder.findChildViewById(rootView, id);
                if (searchInput != null) {
                    id = IdRes.search_bar_action;
                    ImageView actionButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
                    if (actionButton != null) {
                        id = IdRes.search_bar_container;
                        LinearLayout container = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                        if (container != null) {
                            // The root is cast only after all five lookups. container is a
                            // separate child found by its own id, not the root itself.
                            return new SearchBarBinding((LinearLayout) rootView, settingsButton, pasteButton, searchInput,
                                    actionButton, container);
                        }
                    }
                }
            }
        }
        // For example, with settings and paste present but no input, id is search_bar_input and
        // the message names it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
