/*
 * Inflates or wraps the settings layout. It finds fifteen required child views plus an included
 * search bar, which it binds through SearchBarBinding.bind, and holds them all with the
 * RelativeLayout root. inflate builds the tree and passes it to bind. bind walks the ids in a
 * fixed order with one nested null check per view and builds the binding only after the last one,
 * the action text, is found. The first absent view ends the walk with a NullPointerException
 * naming its id, and a failure inside the search bar binding propagates from that call.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import views.ViewFinder;

public final class SettingsBinding {
    private final RelativeLayout root;

    public final LinearLayout actionLayout;

    public final TextView actionText;

    public final LinearLayout keyboardLayout;

    public final HorizontalScrollView chipsScroll;

    /**
     * This is the root itself, cast in bind, so it and getRoot() return one RelativeLayout.
     */
    public final RelativeLayout contentLayout;

    public final LinearLayout filterLayout;

    public final TextView filterTitle;

    public final LinearLayout footerLayout;

    public final TextView footerText;

    public final LinearLayout emptyHistoryView;

    public final ImageView iconView;

    public final LinearLayout listLayout;

    public final RecyclerView recyclerView;

    /**
     * This is a nested binding rather than a view: its children were looked up inside the search
     * bar view by SearchBarBinding, not by this class.
     */
    public final SearchBarBinding searchBar;

    public final SwitchCompat toggleSwitch;

    public final LinearLayout switchRow;

    public final TextView emptyView;

    /**
     * The parameter order follows bind's lookup order. With seven LinearLayouts and four TextViews
     * among the parameters, a misplaced argument would still compile and expose the wrong view.
     */
    private SettingsBinding(RelativeLayout root, LinearLayout emptyHistoryView,
                            RelativeLayout contentLayout, LinearLayout listLayout,
                            RecyclerView recyclerView, TextView emptyView,
                            SwitchCompat toggleSwitch, LinearLayout switchRow,
                            ImageView iconView, SearchBarBinding searchBar,
                            LinearLayout filterLayout, TextView filterTitle,
                            LinearLayout keyboardLayout, HorizontalScrollView chipsScroll,
                            LinearLayout footerLayout, TextView footerText,
                            LinearLayout actionLayout, TextView actionText) {
        this.root = root;
        this.emptyHistoryView = emptyHistoryView;
        this.contentLayout = contentLayout;
        this.listLayout = listLayout;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.toggleSwitch = toggleSwitch;
        this.switchRow = switchRow;
        this.iconView = iconView;
        this.searchBar = searchBar;
        this.filterLayout = filterLayout;
        this.filterTitle = filterTitle;
        this.keyboardLayout = keyboardLayout;
        this.chipsScroll = chipsScroll;
        this.footerLayout = footerLayout;
        this.footerText = footerText;
        this.actionLayout = actionLayout;
        this.actionText = actionText;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                          boolean attachToParent) {
        // false keeps the inflater from attaching the view, while parent still supplies layout
        // parameters; when attachToParent is true, parent must be non-null.
        View root = inflater.inflate(LayoutRes.settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsBinding bind(View rootView) {
        // The empty-history view is looked up before the root cast, so a missing empty-history view is reported as missing
        // before a wrong root type is seen.
        int id = IdRes.settings_empty_history;
        LinearLayout emptyHistoryView = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
        if (emptyHistoryView != null) {
            // From here on, a root that is not a RelativeLayout aborts with ClassCastException
            // before listLayout and the later views are searched.
            RelativeLayout contentLayout = (RelativeLayout) rootView;
            id = IdRes.settings_list;
            LinearLayout listLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (listLayout != null) {
                id = IdRes.settings_recycler;
                RecyclerView recyclerView = (RecyclerView) ViewFinder.findChildViewById(rootView, id);
                if (recyclerView != null) {
                    id = IdRes.settings_empty;
                    TextView emptyView = (TextView) ViewFinder.findChildViewById(rootView, id);
                    if (emptyView != null) {
                        id = IdRes.settings_switch;
                        // The cast needs a SwitchCompat or a subclass under settings_switch; any
                        // other class throws ClassCastException rather than the missing-view
                        // error.
                        SwitchCompat toggleSwitch = (SwitchCompat) ViewFinder.findChildViewById(rootView, id);
                        if (toggleSwitch != null) {
                            id = IdRes.settings_switch_row;
                            LinearLayout switchRow = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                            if (switchRow != null) {
                                id = IdRes.settings_icon;
                                ImageView iconView = (ImageView) ViewFinder.findChildViewById(rootView, id);
                                if (iconView != null) {
                                    id = IdRes.settings_search_bar;
                                    // The search bar is fetched as a plain View and handed to
                                    // SearchBarBinding.bind, which checks its five children. If
                                    // any of them is missing, that call throws with a search_bar
                                    // id, so settings_filter and later ids are never searched.
                                    View searchBarView = ViewFinder.findChildViewById(rootView, id);
                                    if (searchBarView != null) {
                                        SearchBarBinding searchBar = SearchBarBinding.bind(searchBarView);
                                        id = IdRes.settings_filter;
                                        LinearLayout filterLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                                        if (filterLayout != null) {
                                            id = IdRes.settings_filter_title;
                                            TextView filterTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
                                            if (filterTitle != null) {
                                                id = IdRes.settings_keyboard;
                                                LinearLayout keyboardLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                                                if (keyboardLayout != null) {
                                                    id = IdRes.settings_chips_scroll;
                                                    // A view of another class under
                                                    // settings_chips_scroll throws ClassCastException
                                                    // here instead of the missing-view error.
                                                    HorizontalScrollView chipsScroll = (HorizontalScrollView) ViewFinder.findChildViewById(rootView, id);
                                                    if (chipsScroll != null) {
                                                        id = IdRes.settings_footer;
                                                        LinearLayout footerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                                                        if (footerLayout != null) {
                                                            id = IdRes.settings_footer_text;
                                                            TextView footerText = (TextView) ViewFinder.findChildViewById(rootView, id);
                                                            if (footerText != null) {
                                                                id = IdRes.settings_action;
                                                                // The footer and action groups are each checked
                                                                // container first and text second, so a missing
                                                                // container is reported even if its text is also
                                                                // absent.
                                                                LinearLayout actionLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                                                                if (actionLayout != null) {
                                                                    id = IdRes.settings_action_text;
                                                                    TextView actionText = (TextView) ViewFinder.findChildViewById(rootView, id);
                                                                    if (actionText != null) {
                                                                        // contentLayout is passed twice, once as the root
                                                                        // and once as the contentLayout field.
                                                                        return new SettingsBinding(contentLayout,
                                                                                emptyHistoryView,
                                                                                contentLayout,
                                                                                listLayout,
                                                                                recyclerView,
                                                                                emptyView,
                                                                                toggleSwitch,
                                                                                switchRow,
                                                                                iconView,
                                                                                searchBar,
                                                                                filterLayout,
                                                                                filterTitle,
                                                                                keyboardLayout,
                                                                                chipsScroll,
                                                                                footerLayout,
                                                                                footerText,
                                                                                actionLayout,
                                                                                actionText);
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
                        }
                    }
                }
            }
        }
        // id still holds the id whose lookup returned null. For example, with everything up to the
        // footer found but footerText absent, the message names settings_footer_text.
        // getResourceName throws Resources.NotFoundException instead if the id is unknown.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
