/*
 * Wraps the inflated word-detail layout, whose root is a LinearLayout, and holds thirteen of its
 * children as final fields. inflate loads the layout and calls bind. bind looks each child up by
 * id through ViewFinder in a fixed order and only then builds the instance, so every object of
 * this class has all its fields set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import views.ViewFinder;

/**
 * Binds the word of the day dialog (LayoutRes.wordDetail).
 */
public final class WordDetailBinding {

    /**
     * The same object as the View given to bind, exposed through getRoot.
     */
    private final LinearLayout rootView;

    public final ImageView closeButton;

    public final ImageView bookmarkButton;

    public final ImageView addToListButton;

    /**
     * A TextView, while the other header buttons are ImageViews, so it is cast and bound as text.
     */
    public final TextView statusButton;

    public final ImageView shareButton;

    public final ImageView statusMenuButton;

    public final TextView dateText;

    /**
     * The only ProgressBar here. Its lookup casts to ProgressBar, so a view of another type under
     * loading_view throws ClassCastException in bind.
     */
    public final ProgressBar loadingView;

    public final TextView titleText;

    public final TextView bodyText;

    public final LinearLayout categoryLayout;

    public final TextView categoryText;

    public final ImageView languageIcon;

    private WordDetailBinding(LinearLayout rootView, ImageView closeButton, ImageView bookmarkButton, ImageView addToListButton, TextView statusButton, ImageView shareButton, ImageView statusMenuButton, TextView dateText, ProgressBar loadingView, TextView titleText, TextView bodyText, LinearLayout categoryLayout, TextView categoryText, ImageView languageIcon) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.bookmarkButton = bookmarkButton;
        this.addToListButton = addToListButton;
        this.statusButton = statusButton;
        this.shareButton = shareButton;
        this.statusMenuButton = statusMenuButton;
        this.dateText = dateText;
        this.loadingView = loadingView;
        this.titleText = titleText;
        this.bodyText = bodyText;
        this.categoryLayout = categoryLayout;
        this.categoryText = categoryText;
        this.languageIcon = languageIcon;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static WordDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static WordDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent true needs a non-null parent. The root is added before bind, so it stays
        // in the parent if bind then throws.
        View root = inflater.inflate(LayoutRes.wordDetail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Stops at the first missing view and names it in the exception.
     */
    public static WordDetailBinding bind(View rootView) {
        // Holds the id of the current lookup so that, after a break, the message below names the
        // view that was not found.
        int id;
        // The block ends in return, so code after it runs only after a break from a failed check.
        missingId: {
            id = IdRes.close_button;
            // Cast before the null check, which works because casting null is allowed. If
            // close_button is absent, id is IdRes.close_button at the break and that name is
            // reported.
            ImageView closeButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = IdRes.bookmark_button;
            ImageView bookmarkButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (bookmarkButton == null) {
                break missingId;
            }

            id = IdRes.add_to_list_button;
            ImageView addToListButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (addToListButton == null) {
                break missingId;
            }

            id = IdRes.status_button;
            TextView statusButton = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (statusButton == null) {
                break missingId;
            }

            id = IdRes.share_button;
            ImageView shareButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = IdRes.status_menu_button;
            ImageView statusMenuButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (statusMenuButton == null) {
                break missingId;
            }

            id = IdRes.date_text;
            TextView dateText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = IdRes.loading_view;
            ProgressBar loadingView = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }

            id = IdRes.title_text;
            TextView titleText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = IdRes.body_text;
            TextView bodyText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (bodyText == null) {
                break missingId;
            }

            id = IdRes.category_layout;
            LinearLayout categoryLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (categoryLayout == null) {
                break missingId;
            }

            id = IdRes.category_text;
            TextView categoryText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (categoryText == null) {
                break missingId;
            }

            id = IdRes.language_icon;
            ImageView languageIcon = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (languageIcon == null) {
                break missingId;
            }

            // All thirteen children were found. The root is cast to LinearLayout last, so a root
            // of another type fails here with ClassCastException.
            return new WordDetailBinding((LinearLayout) rootView, closeButton, bookmarkButton, addToListButton, statusButton, shareButton, statusMenuButton, dateText, loadingView, titleText, bodyText, categoryLayout, categoryText, languageIcon);
        }
        // Reports the resource name of the first missing id in lookup order, from close_button
        // first to language_icon last.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
