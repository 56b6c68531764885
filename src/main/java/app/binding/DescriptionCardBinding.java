/*
 * Resolves the required frame and button inside an inflated description card and keeps them with
 * the card root; binding stops at the first ID not found and reports it.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bravolor.mainmodel.custom.DescriptionCardView;

import app.resources.IdRes;
import views.ViewFinder;

public final class DescriptionCardBinding {

    private final DescriptionCardView rootView;

    public final FrameLayout frameLayout;

    public final Button button;

    private DescriptionCardBinding(DescriptionCardView rootView, FrameLayout frameLayout, Button button) {
        this.rootView = rootView;
        this.frameLayout = frameLayout;
        this.button = button;
    }

    public DescriptionCardView getRoot() {
        return rootView;
    }

    /**
     * The frame is checked before the button, and id is reassigned before each lookup, so the
     * exception names the first missing view. rootView must be a DescriptionCardView or the cast
     * fails.
     */
    public static DescriptionCardBinding bind(View rootView) {
        int id = IdRes.card_frame;
        FrameLayout frameLayout = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
        if (frameLayout != null) {
            id = IdRes.card_button;
            Button button = (Button) ViewFinder.findChildViewById(rootView, id);
            if (button != null) {
                return new DescriptionCardBinding((DescriptionCardView) rootView, frameLayout, button);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
