/*
 * Wraps an inflated description layout and resolves its two required children once: the card,
 * whose own children are bound through DescriptionCardBinding, and the description view. The first
 * ID that cannot be found stops binding with an exception naming that ID.
 */
package app.binding;

import android.view.View;

import com.bravolor.mainmodel.custom.DescriptionView;
import com.bravolor.mainmodel.others.DescriptionLayout;

import app.resources.IdRes;
import views.ViewFinder;

public final class DescriptionBinding {

    private final DescriptionLayout rootView;

    public final DescriptionCardBinding card;

    public final DescriptionView description;

    private DescriptionBinding(DescriptionLayout rootView, DescriptionCardBinding card, DescriptionView description) {
        this.rootView = rootView;
        this.card = card;
        this.description = description;
    }

    public DescriptionLayout getRoot() {
        return rootView;
    }

    /**
     * id holds the last required ID looked up, so if the card exists but description_view does
     * not, the message names description_view. The card's own checks run first and can throw
     * before the description view is checked.
     */
    public static DescriptionBinding bind(View rootView) {
        int id = IdRes.description_card;
        View card = ViewFinder.findChildViewById(rootView, id);
        if (card != null) {
            DescriptionCardBinding cardBinding = DescriptionCardBinding.bind(card);
            id = IdRes.description_view;
            DescriptionView description = (DescriptionView) ViewFinder.findChildViewById(rootView, id);
            if (description != null) {
                return new DescriptionBinding((DescriptionLayout) rootView, cardBinding, description);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
