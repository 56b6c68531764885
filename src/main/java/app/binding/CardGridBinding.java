/*
 * Inflates or wraps the card-grid layout and finds three required MaterialCardView children by id,
 * keeping them in final fields together with the RelativeLayout root. inflate builds the view tree
 * and hands it to bind. bind checks each child in a fixed order and throws a NullPointerException
 * that names the first id it cannot find.
 */
package app.binding;

import views.ViewFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.material.card.MaterialCardView;

import app.resources.IdRes;
import app.resources.LayoutRes;

public final class CardGridBinding {
    private final RelativeLayout root;

    public final MaterialCardView firstCard;

    public final MaterialCardView secondCard;

    public final RelativeLayout container;

    public final MaterialCardView thirdCard;

    /**
     * bind passes the same RelativeLayout as both root and container, so getRoot() and container
     * refer to one view.
     */
    private CardGridBinding(RelativeLayout root, MaterialCardView firstCard,
                            MaterialCardView secondCard, RelativeLayout container,
                            MaterialCardView thirdCard) {
        this.root = root;
        this.firstCard = firstCard;
        this.secondCard = secondCard;
        this.container = container;
        this.thirdCard = thirdCard;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    public static CardGridBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                          boolean attachToParent) {
        // Passing false stops the inflater from attaching the view, but parent still supplies its
        // layout parameters. When attachToParent is true, parent must be non-null for the addView
        // call below.
        View root = inflater.inflate(LayoutRes.card_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CardGridBinding bind(View rootView) {
        // id always holds the id of the current lookup, so on failure it names the missing view.
        // For example, if the first two cards are found and the third is not, the message names
        // card_grid_third.
        int id = IdRes.card_grid_first;
        MaterialCardView firstCard = (MaterialCardView) ViewFinder.findChildViewById(rootView, id);
        if (firstCard != null) {
            id = IdRes.card_grid_second;
            MaterialCardView secondCard = (MaterialCardView) ViewFinder.findChildViewById(rootView, id);
            if (secondCard != null) {
                RelativeLayout container = (RelativeLayout) rootView;
                id = IdRes.card_grid_third;
                MaterialCardView thirdCard = (MaterialCardView) ViewFinder.findChildViewById(rootView, id);
                if (thirdCard != null) {
                    return new CardGridBinding(container, firstCard, secondCard, container, thirdCard);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
