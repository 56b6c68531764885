/*
 * Wraps the main content section of the drawer screen, which DrawerLayoutBinding.bind binds. It
 * resolves six required views (app bar, description section, frame, tab layout, toolbar and view
 * pager) plus several optional ones that are stored even when absent. The description section is
 * bound in turn through DescriptionBinding. Required views are checked in a fixed order, and the
 * first one missing stops binding with its ID.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import app.resources.IdRes;
import views.ViewFinder;

public final class MainContentBinding {

    /**
     * Cast from the view passed to bind, so the section's root must be a ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    public final LinearLayout headerLayout;

    public final AppBarLayout appBar;

    public final ConstraintLayout contentLayout;

    /**
     * Built by DescriptionBinding.bind, which throws on its own missing card or description view,
     * so this field is never null once construction succeeds.
     */
    public final DescriptionBinding descriptionBinding;

    public final FrameLayout frameLayout;

    public final Guideline guideline;

    public final ImageView imageView;

    public final Space space;

    public final FrameLayout frameLayout2;

    public final ImageView imageView2;

    public final Space space2;

    public final TabLayout tabLayout;

    public final Toolbar toolbar;

    public final ViewPager2 viewPager;

    private MainContentBinding(ConstraintLayout rootView, LinearLayout headerLayout, AppBarLayout appBar, ConstraintLayout contentLayout, DescriptionBinding descriptionBinding, FrameLayout frameLayout, Guideline guideline, ImageView imageView, Space space, FrameLayout frameLayout2, ImageView imageView2, Space space2, TabLayout tabLayout, Toolbar toolbar, ViewPager2 viewPager) {
        this.rootView = rootView;
        this.headerLayout = headerLayout;
        this.appBar = appBar;
        this.contentLayout = contentLayout;
        this.descriptionBinding = descriptionBinding;
        this.frameLayout = frameLayout;
        this.guideline = guideline;
        this.imageView = imageView;
        this.space = space;
        this.frameLayout2 = frameLayout2;
        this.imageView2 = imageView2;
        this.space2 = space2;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.viewPager = viewPager;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Optional lookups never assign id, so id only ever holds a required ID and a missing optional
     * view never triggers the exception. Example: if app_bar and description_layout are present
     * but frame_layout is absent, guideline and the later optional views are not looked up at all,
     * and the message names frame_layout.
     */
    public static MainContentBinding bind(View rootView) {
        // headerLayout, contentLayout, guideline, imageView, space, frameLayout2, imageView2 and space2 may be null
        LinearLayout headerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, IdRes.container);
        int id = IdRes.app_bar;
        AppBarLayout appBar = (AppBarLayout) ViewFinder.findChildViewById(rootView, id);
        if (appBar != null) {
            ConstraintLayout contentLayout = (ConstraintLayout) ViewFinder.findChildViewById(rootView, IdRes.constraint_layout);
            id = IdRes.description_layout;
            View descriptionBinding = ViewFinder.findChildViewById(rootView, id);
            if (descriptionBinding != null) {
                // The description section's children are validated here, before frame_layout,
                // tab_layout, toolbar and view_pager are checked.
                DescriptionBinding descriptionBinding2 = DescriptionBinding.bind(descriptionBinding);
                id = IdRes.frame_layout;
                FrameLayout frameLayout = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
                if (frameLayout != null) {
                    Guideline guideline = (Guideline) ViewFinder.findChildViewById(rootView, IdRes.guideline);
                    ImageView imageView = (ImageView) ViewFinder.findChildViewById(rootView, IdRes.image_view);
                    Space space = (Space) ViewFinder.findChildViewById(rootView, IdRes.space);
                    FrameLayout frameLayout2 = (FrameLayout) ViewFinder.findChildViewById(rootView, IdRes.second_frame_layout);
                    ImageView imageView2 = (ImageView) ViewFinder.findChildViewById(rootView, IdRes.second_image_view);
                    Space space2 = (Space) ViewFinder.findChildViewById(rootView, IdRes.second_space);
                    id = IdRes.tab_layout;
                    TabLayout tabLayout = (TabLayout) ViewFinder.findChildViewById(rootView, id);
                    if (tabLayout != null) {
                        id = IdRes.toolbar;
                        Toolbar toolbar = (Toolbar) ViewFinder.findChildViewById(rootView, id);
                        if (toolbar != null) {
                            id = IdRes.view_pager;
                            ViewPager2 viewPager = (ViewPager2) ViewFinder.findChildViewById(rootView, id);
                            if (viewPager != null) {
                                return new MainContentBinding((ConstraintLayout) rootView, headerLayout, appBar, contentLayout, descriptionBinding2, frameLayout, guideline, imageView, space, frameLayout2, imageView2, space2, tabLayout, toolbar, viewPager);
                            }
                        }
                    }
                }
            }
        }
        // Optional IDs never appear in this message, because only the required lookups assign id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
