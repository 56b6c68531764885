package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.resources.IdRes;
import com.bravolor.mainmodel.screen.search.SearchView;

/**
 * Binds an already inflated search bar; there is no inflate or getRoot, so it is only built from a
 * view found inside another layout, as SettingsBinding does.
 */
public final class SearchBarBinding {
    private final LinearLayout root;

    public final ImageView backButton;

    public final ImageView clearButton;

    public final LinearLayout container;

    public final ImageView micButton;

    public final SearchView searchView;

    /**
     * The root is kept only in the private field and has no getter here.
     */
    private SearchBarBinding(LinearLayout root, ImageView backButton,
                             ImageView clearButton, SearchView searchView,
                             ImageView micButton, LinearLayout container) {
        this.root = root;
        this.backButton = backButton;
        this.clearButton = clearButton;
        this.searchView = searchView;
        this.micButton = micButton;
        this.container = container;
    }

    public static SearchBarBinding bind(View rootView) {
        // Back, clear, search, mic and container are all required; the first one missing stops the
        // chain.
        int id = IdRes.search_bar_back;
        ImageView backButton = (ImageView) k1.a_2.a(rootView, id);
        if (backButton != null) {
            id = IdRes.search_bar_clear;
            ImageView clearButton = (ImageView) k1.a_2.a(rootView, id);
            if (clearButton != null) {
                id = IdRes.search_bar_view;
                SearchView searchView = (SearchView) k1.a_2.a(rootView, id);
                if (searchView != null) {
                    id = IdRes.search_bar_mic;
                    ImageView micButton = (ImageView) k1.a_2.a(rootView, id);
                    if (micButton != null) {
                        id = IdRes.search_bar_container;
                        LinearLayout container = (LinearLayout) k1.a_2.a(rootView, id);
                        if (container != null) {
                            // The root is cast to LinearLayout, so an included search bar whose
                            // root is another type throws ClassCastException here.
                            return new SearchBarBinding((LinearLayout) rootView, backButton, clearButton, searchView,
                                    micButton, container);
                        }
                    }
                }
            }
        }
        // The error names the id that was not found, as the id variable was set just before that
        // lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
