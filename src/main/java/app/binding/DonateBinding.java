/*
 * Wraps the inflated donate layout, whose root is a ScrollView, and keeps forty-six children as
 * final fields. inflate loads the layout and passes its root to bind. bind looks each child up by
 * id through ViewFinder in a fixed order and builds the instance only when every one was found.
 * The five donation tiers, the remove-ads row and the two subscription cards each repeat one
 * row-and-labels shape. Adding a view means adding a field, a constructor parameter, a lookup step
 * and an argument, all at the same position.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import views.ViewFinder;

/**
 * Binds the donate dialog (LayoutRes.donate): five donation rows, remove-ads, the Standard and Pro
 * subscription cards, the donated label and the learn-more and close buttons.
 */
public final class DonateBinding {

    /**
     * Private and reached through getRoot. It is the same object as the View given to bind, cast
     * to ScrollView.
     */
    private final ScrollView rootView;

    /**
     * Each donation tier has a row container and four labels: title, description, purchased marker
     * and price. The small, medium, large, xl and xxl tiers share this shape in that order.
     */
    public final LinearLayout donateSmallRow;

    public final TextView donateSmallTitle;

    public final TextView donateSmallDescription;

    public final TextView donateSmallPurchased;

    public final TextView donateSmallPrice;

    public final LinearLayout donateMediumRow;

    public final TextView donateMediumTitle;

    public final TextView donateMediumDescription;

    public final TextView donateMediumPurchased;

    public final TextView donateMediumPrice;

    public final LinearLayout donateLargeRow;

    public final TextView donateLargeTitle;

    public final TextView donateLargeDescription;

    public final TextView donateLargePurchased;

    public final TextView donateLargePrice;

    public final LinearLayout donateXlRow;

    public final TextView donateXlTitle;

    public final TextView donateXlDescription;

    public final TextView donateXlPurchased;

    public final TextView donateXlPrice;

    public final LinearLayout donateXxlRow;

    public final TextView donateXxlTitle;

    public final TextView donateXxlDescription;

    public final TextView donateXxlPurchased;

    public final TextView donateXxlPrice;

    /**
     * The remove-ads row has no description label, so it holds one view fewer than a donation
     * tier.
     */
    public final LinearLayout removeAdsRow;

    public final TextView removeAdsTitle;

    public final TextView removeAdsPurchased;

    public final TextView removeAdsPrice;

    /**
     * Each subscription card holds a price, trial and after-trial texts, an offer group, an active
     * label and a button. The Standard and Pro cards are laid out alike.
     */
    public final LinearLayout standardCard;

    public final TextView standardPrice;

    public final TextView standardTrialText;

    public final TextView standardAfterTrialText;

    public final LinearLayout standardOfferGroup;

    public final TextView standardActiveLabel;

    public final Button standardManageButton;

    public final LinearLayout proCard;

    public final TextView proPrice;

    public final TextView proTrialText;

    public final TextView proAfterTrialText;

    public final LinearLayout proOfferGroup;

    public final TextView proActiveLabel;

    public final Button proManageButton;

    public final TextView donatedLabel;

    public final Button learnMoreButton;

    /**
     * An ImageView, not a Button, so it is cast and bound as an image.
     */
    public final ImageView closeButton;

    /**
     * Only bind calls this, and only after every argument passed its null check, so no field is
     * ever null. The parameter order must match the argument order in the return statement of
     * bind.
     */
    private DonateBinding(ScrollView rootView, LinearLayout donateSmallRow, TextView donateSmallTitle, TextView donateSmallDescription, TextView donateSmallPurchased, TextView donateSmallPrice, LinearLayout donateMediumRow, TextView donateMediumTitle, TextView donateMediumDescription, TextView donateMediumPurchased, TextView donateMediumPrice, LinearLayout donateLargeRow, TextView donateLargeTitle, TextView donateLargeDescription, TextView donateLargePurchased, TextView donateLargePrice, LinearLayout donateXlRow, TextView donateXlTitle, TextView donateXlDescription, TextView donateXlPurchased, TextView donateXlPrice, LinearLayout donateXxlRow, TextView donateXxlTitle, TextView donateXxlDescription, TextView donateXxlPurchased, TextView donateXxlPrice, LinearLayout removeAdsRow, TextView removeAdsTitle, TextView removeAdsPurchased, TextView removeAdsPrice, LinearLayout standardCard, TextView standardPrice, TextView standardTrialText, TextView standardAfterTrialText, LinearLayout standardOfferGroup, TextView standardActiveLabel, Button standardManageButton, LinearLayout proCard, TextView proPrice, TextView proTrialText, TextView proAfterTrialText, LinearLayout proOfferGroup, TextView proActiveLabel, Button proManageButton, TextView donatedLabel, Button learnMoreButton, ImageView closeButton) {
        this.rootView = rootView;
        this.donateSmallRow = donateSmallRow;
        this.donateSmallTitle = donateSmallTitle;
        this.donateSmallDescription = donateSmallDescription;
        this.donateSmallPurchased = donateSmallPurchased;
        this.donateSmallPrice = donateSmallPrice;
        this.donateMediumRow = donateMediumRow;
        this.donateMediumTitle = donateMediumTitle;
        this.donateMediumDescription = donateMediumDescription;
        this.donateMediumPurchased = donateMediumPurchased;
        this.donateMediumPrice = donateMediumPrice;
        this.donateLargeRow = donateLargeRow;
        this.donateLargeTitle = donateLargeTitle;
        this.donateLargeDescription = donateLargeDescription;
        this.donateLargePurchased = donateLargePurchased;
        this.donateLargePrice = donateLargePrice;
        this.donateXlRow = donateXlRow;
        this.donateXlTitle = donateXlTitle;
        this.donateXlDescription = donateXlDescription;
        this.donateXlPurchased = donateXlPurchased;
        this.donateXlPrice = donateXlPrice;
        this.donateXxlRow = donateXxlRow;
        this.donateXxlTitle = donateXxlTitle;
        this.donateXxlDescription = donateXxlDescription;
        this.donateXxlPurchased = donateXxlPurchased;
        this.donateXxlPrice = donateXxlPrice;
        this.removeAdsRow = removeAdsRow;
        this.removeAdsTitle = removeAdsTitle;
        this.removeAdsPurchased = removeAdsPurchased;
        this.removeAdsPrice = removeAdsPrice;
        this.standardCard = standardCard;
        this.standardPrice = standardPrice;
        this.standardTrialText = standardTrialText;
        this.standardAfterTrialText = standardAfterTrialText;
        this.standardOfferGroup = standardOfferGroup;
        this.standardActiveLabel = standardActiveLabel;
        this.standardManageButton = standardManageButton;
        this.proCard = proCard;
        this.proPrice = proPrice;
        this.proTrialText = proTrialText;
        this.proAfterTrialText = proAfterTrialText;
        this.proOfferGroup = proOfferGroup;
        this.proActiveLabel = proActiveLabel;
        this.proManageButton = proManageButton;
        this.donatedLabel = donatedLabel;
        this.learnMoreButton = learnMoreButton;
        this.closeButton = closeButton;
    }

    /**
     * Returns the ScrollView the lookups searched under. It is the same object inflate added to
     * the parent when asked.
     */
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout params from the layout are dropped and nothing
     * is attached. The caller decides where the root goes.
     */
    public static DonateBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DonateBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // A non-null parent supplies layout params for the root, and attaching is done by hand
        // below. attachToParent true with a null parent throws from addView. Because the root is
        // added before bind runs, a missing child leaves the inflated root in the parent when the
        // exception is thrown.
        View root = inflater.inflate(LayoutRes.donate, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Stops at the first missing view and names it in the exception.
     */
    public static DonateBinding bind(View rootView) {
        // Declared outside the labeled block so it still holds the id of the last lookup after a
        // break. That is how the lines after the block know which view to name.
        int id;
        // Every failed check leaves this block with break. The only exit without a break is the
        // return at its end, so reaching the lines after the block always means a view was
        // missing.
        missingId: {
            // A null result breaks before id is reassigned. For example, if donate_small is found
            // but donate_small_title is not, id still equals IdRes.donate_small_title at the
            // break, and that resource name is reported.
            id = IdRes.donate_small;
            // Casting null does not throw, so the null check after the cast still catches a
            // missing view. A view found under the id but of another type throws
            // ClassCastException here instead.
            LinearLayout donateSmallRow = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (donateSmallRow == null) {
                break missingId;
            }

            id = IdRes.donate_small_title;
            TextView donateSmallTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateSmallTitle == null) {
                break missingId;
            }

            id = IdRes.donate_small_description;
            TextView donateSmallDescription = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateSmallDescription == null) {
                break missingId;
            }

            id = IdRes.donate_small_purchased;
            TextView donateSmallPurchased = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateSmallPurchased == null) {
                break missingId;
            }

            id = IdRes.donate_small_price;
            TextView donateSmallPrice = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateSmallPrice == null) {
                break missingId;
            }

            // Each later tier repeats the five lookups of the small tier. Checks run top to
            // bottom, so a missing view in an earlier tier is reported before any in a later tier
            // or card.
            id = IdRes.donate_medium;
            LinearLayout donateMediumRow = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (donateMediumRow == null) {
                break missingId;
            }

            id = IdRes.donate_medium_title;
            TextView donateMediumTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateMediumTitle == null) {
                break missingId;
            }

            id = IdRes.donate_medium_description;
            TextView donateMediumDescription = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateMediumDescription == null) {
                break missingId;
            }

            id = IdRes.donate_medium_purchased;
            TextView donateMediumPurchased = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateMediumPurchased == null) {
                break missingId;
            }

            id = IdRes.donate_medium_price;
            TextView donateMediumPrice = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateMediumPrice == null) {
                break missingId;
            }

            id = IdRes.donate_large;
            LinearLayout donateLargeRow = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (donateLargeRow == null) {
                break missingId;
            }

            id = IdRes.donate_large_title;
            TextView donateLargeTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateLargeTitle == null) {
                break missingId;
            }

            id = IdRes.donate_large_description;
            TextView donateLargeDescription = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateLargeDescription == null) {
                break missingId;
            }

            id = IdRes.donate_large_purchased;
            TextView donateLargePurchased = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateLargePurchased == null) {
                break missingId;
            }

            id = IdRes.donate_large_price;
            TextView donateLargePrice = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateLargePrice == null) {
                break missingId;
            }

            id = IdRes.donate_xl;
            LinearLayout donateXlRow = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (donateXlRow == null) {
                break missingId;
            }

            id = IdRes.donate_xl_title;
            TextView donateXlTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateXlTitle == null) {
                break missingId;
            }

            id = IdRes.donate_xl_description;
            TextView donateXlDescription = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateXlDescription == null) {
                break missingId;
            }

            id = IdRes.donate_xl_purchased;
            TextView donateXlPurchased = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateXlPurchased == null) {
                break missingId;
            }

            id = IdRes.donate_xl_price;
            TextView donateXlPrice = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateXlPrice == null) {
                break missingId;
            }

            id = IdRes.donate_xxl;
            LinearLayout donateXxlRow = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (donateXxlRow == null) {
                break missingId;
            }

            id = IdRes.donate_xxl_title;
            TextView donateXxlTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateXxlTitle == null) {
                break missingId;
            }

            id = IdRes.donate_xxl_description;
            TextView donateXxlDescription = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateXxlDescription == null) {
                break missingId;
            }

            id = IdRes.donate_xxl_purchased;
            TextView donateXxlPurchased = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateXxlPurchased == null) {
                break missingId;
            }

            id = IdRes.donate_xxl_price;
            TextView donateXxlPrice = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donateXxlPrice == null) {
                break missingId;
            }

            // The remove-ads lookups skip a description, matching its four fields.
            id = IdRes.remove_ads;
            LinearLayout removeAdsRow = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (removeAdsRow == null) {
                break missingId;
            }

            id = IdRes.remove_ads_title;
            TextView removeAdsTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (removeAdsTitle == null) {
                break missingId;
            }

            id = IdRes.remove_ads_purchased;
            TextView removeAdsPurchased = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (removeAdsPurchased == null) {
                break missingId;
            }

            id = IdRes.remove_ads_price;
            TextView removeAdsPrice = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (removeAdsPrice == null) {
                break missingId;
            }

            // The Standard card lookups start here. Their order matches the constructor parameters
            // from standardCard through standardManageButton.
            id = IdRes.standard_card;
            LinearLayout standardCard = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (standardCard == null) {
                break missingId;
            }

            id = IdRes.standard_price;
            TextView standardPrice = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (standardPrice == null) {
                break missingId;
            }

            id = IdRes.standard_trial_text;
            TextView standardTrialText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (standardTrialText == null) {
                break missingId;
            }

            id = IdRes.standard_after_trial_text;
            TextView standardAfterTrialText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (standardAfterTrialText == null) {
                break missingId;
            }

            id = IdRes.standard_offer_group;
            LinearLayout standardOfferGroup = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (standardOfferGroup == null) {
                break missingId;
            }

            id = IdRes.standard_active_label;
            TextView standardActiveLabel = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (standardActiveLabel == null) {
                break missingId;
            }

            // The view with id subscribe_standard is stored as standardManageButton, so trace it
            // in the layout by that id.
            id = IdRes.subscribe_standard;
            Button standardManageButton = (Button) ViewFinder.findChildViewById(rootView, id);
            if (standardManageButton == null) {
                break missingId;
            }

            // The Pro card lookups mirror the Standard ones one for one, in the same order.
            id = IdRes.pro_card;
            LinearLayout proCard = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (proCard == null) {
                break missingId;
            }

            id = IdRes.pro_price;
            TextView proPrice = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (proPrice == null) {
                break missingId;
            }

            id = IdRes.pro_trial_text;
            TextView proTrialText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (proTrialText == null) {
                break missingId;
            }

            id = IdRes.pro_after_trial_text;
            TextView proAfterTrialText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (proAfterTrialText == null) {
                break missingId;
            }

            id = IdRes.pro_offer_group;
            LinearLayout proOfferGroup = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
            if (proOfferGroup == null) {
                break missingId;
            }

            id = IdRes.pro_active_label;
            TextView proActiveLabel = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (proActiveLabel == null) {
                break missingId;
            }

            // Likewise, the view with id subscribe_pro becomes proManageButton.
            id = IdRes.subscribe_pro;
            Button proManageButton = (Button) ViewFinder.findChildViewById(rootView, id);
            if (proManageButton == null) {
                break missingId;
            }

            // The last three lookups are outside any card: the donated label, the learn-more
            // button and the close image.
            id = IdRes.donated_label;
            TextView donatedLabel = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (donatedLabel == null) {
                break missingId;
            }

            id = IdRes.learn_more;
            Button learnMoreButton = (Button) ViewFinder.findChildViewById(rootView, id);
            if (learnMoreButton == null) {
                break missingId;
            }

            id = IdRes.close;
            ImageView closeButton = (ImageView) ViewFinder.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            // All forty-six children were found. rootView is cast to ScrollView only here, so a
            // root of another type fails with ClassCastException after every child lookup has
            // succeeded.
            return new DonateBinding((ScrollView) rootView, donateSmallRow, donateSmallTitle, donateSmallDescription, donateSmallPurchased, donateSmallPrice, donateMediumRow, donateMediumTitle, donateMediumDescription, donateMediumPurchased, donateMediumPrice, donateLargeRow, donateLargeTitle, donateLargeDescription, donateLargePurchased, donateLargePrice, donateXlRow, donateXlTitle, donateXlDescription, donateXlPurchased, donateXlPrice, donateXxlRow, donateXxlTitle, donateXxlDescription, donateXxlPurchased, donateXxlPrice, removeAdsRow, removeAdsTitle, removeAdsPurchased, removeAdsPrice, standardCard, standardPrice, standardTrialText, standardAfterTrialText, standardOfferGroup, standardActiveLabel, standardManageButton, proCard, proPrice, proTrialText, proAfterTrialText, proOfferGroup, proActiveLabel, proManageButton, donatedLabel, learnMoreButton, closeButton);
        }
        // Only reached through a break. getResourceName turns the saved id into its full resource
        // name, and the caller receives a NullPointerException carrying that name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
