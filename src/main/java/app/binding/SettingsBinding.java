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

/**
 * Holds the settings screen views. The root and contentLayout are the same RelativeLayout, and the
 * search bar is kept as a nested SearchBarBinding.
 */
public final class SettingsBinding {
    private final RelativeLayout root;

    public final LinearLayout actionLayout;

    public final TextView actionText;

    public final LinearLayout chipsLayout;

    public final HorizontalScrollView chipsScroll;

    public final RelativeLayout contentLayout;

    public final LinearLayout filterLayout;

    public final TextView filterTitle;

    public final LinearLayout footerLayout;

    public final TextView footerText;

    public final LinearLayout headerLayout;

    public final ImageView iconView;

    public final LinearLayout listLayout;

    public final RecyclerView recyclerView;

    public final SearchBarBinding searchBar;

    public final SwitchCompat toggleSwitch;

    public final LinearLayout switchRow;

    public final TextView titleText;

    /**
     * The first and third arguments receive the same view from bind.
     */
    private SettingsBinding(RelativeLayout root, LinearLayout headerLayout,
                            RelativeLayout contentLayout, LinearLayout listLayout,
                            RecyclerView recyclerView, TextView titleText,
                            SwitchCompat toggleSwitch, LinearLayout switchRow,
                            ImageView iconView, SearchBarBinding searchBar,
                            LinearLayout filterLayout, TextView filterTitle,
                            LinearLayout chipsLayout, HorizontalScrollView chipsScroll,
                            LinearLayout footerLayout, TextView footerText,
                            LinearLayout actionLayout, TextView actionText) {
        this.root = root;
        this.headerLayout = headerLayout;
        this.contentLayout = contentLayout;
        this.listLayout = listLayout;
        this.recyclerView = recyclerView;
        this.titleText = titleText;
        this.toggleSwitch = toggleSwitch;
        this.switchRow = switchRow;
        this.iconView = iconView;
        this.searchBar = searchBar;
        this.filterLayout = filterLayout;
        this.filterTitle = filterTitle;
        this.chipsLayout = chipsLayout;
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
        // Inflated unattached so that bind sees the layout root; attaching afterwards requires a
        // non-null parent.
        View root = inflater.inflate(LayoutRes.settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsBinding bind(View rootView) {
        // The header is looked up before the root cast, so a missing header is reported as missing
        // before a wrong root type is seen.
        int id = IdRes.settings_header;
        LinearLayout headerLayout = (LinearLayout) k1.a_2.a(rootView, id);
        if (headerLayout != null) {
            // The root itself serves as the content layout; it is not looked up by id, so no
            // missing-view error can come from it.
            RelativeLayout contentLayout = (RelativeLayout) rootView;
            id = IdRes.settings_list;
            LinearLayout listLayout = (LinearLayout) k1.a_2.a(rootView, id);
            if (listLayout != null) {
                id = IdRes.settings_recycler;
                RecyclerView recyclerView = (RecyclerView) k1.a_2.a(rootView, id);
                if (recyclerView != null) {
                    id = IdRes.settings_title;
                    TextView titleText = (TextView) k1.a_2.a(rootView, id);
                    if (titleText != null) {
                        id = IdRes.settings_switch;
                        SwitchCompat toggleSwitch = (SwitchCompat) k1.a_2.a(rootView, id);
                        if (toggleSwitch != null) {
                            id = IdRes.settings_switch_row;
                            LinearLayout switchRow = (LinearLayout) k1.a_2.a(rootView, id);
                            if (switchRow != null) {
                                id = IdRes.settings_icon;
                                ImageView iconView = (ImageView) k1.a_2.a(rootView, id);
                                if (iconView != null) {
                                    id = IdRes.settings_search_bar;
                                    // The search bar is taken as a plain View and bound
                                    // separately; the settings_search_bar id must be on the search
                                    // bar's root view.
                                    View searchBarView = k1.a_2.a(rootView, id);
                                    if (searchBarView != null) {
                                        // SearchBarBinding.bind throws for its own missing
                                        // children with its own id, before the remaining settings
                                        // views are checked.
                                        SearchBarBinding searchBar = SearchBarBinding.bind(searchBarView);
                                        id = IdRes.settings_filter;
                                        LinearLayout filterLayout = (LinearLayout) k1.a_2.a(rootView, id);
                                        if (filterLayout != null) {
                                            id = IdRes.settings_filter_title;
                                            TextView filterTitle = (TextView) k1.a_2.a(rootView, id);
                                            if (filterTitle != null) {
                                                id = IdRes.settings_chips;
                                                LinearLayout chipsLayout = (LinearLayout) k1.a_2.a(rootView, id);
                                                if (chipsLayout != null) {
                                                    id = IdRes.settings_chips_scroll;
                                                    // The chips scroll is the only HorizontalScrollView
                                                    // here; a view of another type under this id fails
                                                    // the cast rather than the null check.
                                                    HorizontalScrollView chipsScroll = (HorizontalScrollView) k1.a_2.a(rootView, id);
                                                    if (chipsScroll != null) {
                                                        id = IdRes.settings_footer;
                                                        LinearLayout footerLayout = (LinearLayout) k1.a_2.a(rootView, id);
                                                        if (footerLayout != null) {
                                                            id = IdRes.settings_footer_text;
                                                            TextView footerText = (TextView) k1.a_2.a(rootView, id);
                                                            if (footerText != null) {
                                                                id = IdRes.settings_action;
                                                                LinearLayout actionLayout = (LinearLayout) k1.a_2.a(rootView, id);
                                                                if (actionLayout != null) {
                                                                    id = IdRes.settings_action_text;
                                                                    TextView actionText = (TextView) k1.a_2.a(rootView, id);
                                                                    if (actionText != null) {
                                                                        // contentLayout is passed twice, once as the root
                                                                        // and once as the content field, so getRoot and
                                                                        // contentLayout return the same object.
                                                                        return new SettingsBinding(contentLayout,
                                                                                headerLayout,
                                                                                contentLayout,
                                                                                listLayout,
                                                                                recyclerView,
                                                                                titleText,
                                                                                toggleSwitch,
                                                                                switchRow,
                                                                                iconView,
                                                                                searchBar,
                                                                                filterLayout,
                                                                                filterTitle,
                                                                                chipsLayout,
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
        // Reached for any missing child; the message names only the id that failed, not any later
        // ones that were never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
