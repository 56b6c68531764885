/*
 * Wraps an existing title-bar view that has one required AppCompatTextView child and a
 * ConstraintLayout root; bind is its only entry point, and ScreenBinding calls it for its title
 * bar.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.IdRes;

public final class TitleBinding {
    private final ConstraintLayout root;

    public final AppCompatTextView titleText;

    private TitleBinding(ConstraintLayout root, AppCompatTextView titleText) {
        this.root = root;
        this.titleText = titleText;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public static TitleBinding bind(View rootView) {
        int id = IdRes.title_bar_text;
        // findViewById is given the id here; a null result is treated as the view
        // being absent.
        AppCompatTextView titleText = (AppCompatTextView) rootView.findViewById(id);
        if (titleText != null) {
            // The root is cast only after the text is found, so a wrong root type throws
            // ClassCastException here rather than the missing-view error.
            return new TitleBinding((ConstraintLayout) rootView, titleText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
