/*
 * Inflates or wraps the dialog layout and finds sixteen required child views: the DialogTitle and
 * the header, body, icon, badge, text, footer and button views. These are kept in final fields
 * with the LinearLayout root. inflate builds the tree and passes it to bind. bind looks up each id
 * in a fixed sequence with one nested null check per view and builds the binding only when all
 * sixteen are present. The first absent view stops the sequence and raises a NullPointerException
 * that names its id.
 */
package app.binding;

import views.ViewFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import com.bravolor.mainmodel.custom.DialogTitle;

public final class DialogBinding {
    private final LinearLayout root;

    public final ImageView badgeView;

    public final FrameLayout iconFrame;

    public final ImageView iconView;

    public final TextView labelView;

    /**
     * bind casts the view found under dialog_title to DialogTitle, so a view of another class
     * under that id fails with ClassCastException instead of the missing-view error.
     */
    public final DialogTitle dialogTitle;

    public final Button negativeButton;

    public final LinearLayout actionsLayout;

    public final LinearLayout bodyLayout;

    public final LinearLayout buttonsLayout;

    public final LinearLayout footerLayout;

    public final RelativeLayout headerLayout;

    public final TextView hintView;

    public final TextView messageView;

    public final Button cancelButton;

    public final Button positiveButton;

    public final TextView subtitleView;

    /**
     * The parameter order follows bind's lookup order, not the field declaration order, so the
     * call in bind must pass views in that sequence. Swapping two arguments of the same type, such
     * as two of the three Buttons or two of the TextViews, would still compile and bind the wrong
     * view.
     */
    private DialogBinding(LinearLayout root, DialogTitle dialogTitle,
                          RelativeLayout headerLayout, LinearLayout bodyLayout,
                          ImageView iconView, FrameLayout iconFrame, ImageView badgeView,
                          TextView labelView, TextView subtitleView, TextView hintView,
                          LinearLayout footerLayout, Button negativeButton,
                          TextView messageView, LinearLayout actionsLayout,
                          LinearLayout buttonsLayout, Button positiveButton,
                          Button cancelButton) {
        this.root = root;
        this.dialogTitle = dialogTitle;
        this.headerLayout = headerLayout;
        this.bodyLayout = bodyLayout;
        this.iconView = iconView;
        this.iconFrame = iconFrame;
        this.badgeView = badgeView;
        this.labelView = labelView;
        this.subtitleView = subtitleView;
        this.hintView = hintView;
        this.footerLayout = footerLayout;
        this.negativeButton = negativeButton;
        this.messageView = messageView;
        this.actionsLayout = actionsLayout;
        this.buttonsLayout = buttonsLayout;
        this.positiveButton = positiveButton;
        this.cancelButton = cancelButton;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static DialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                        boolean attachToParent) {
        // false keeps the inflater from attaching the view, while parent still supplies layout
        // parameters. When attachToParent is true, parent must be non-null.
        View root = inflater.inflate(LayoutRes.dialog, parent, false);
        if (attachToParent) {
            // addView without an index appends the view after parent's existing children, using
            // the layout parameters the inflater built from parent.
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogBinding bind(View rootView) {
        // Every step reassigns id before its lookup, so when a check fails id still holds that
        // view's id. Because of the nesting, later views are never searched once one is missing.
        // For example, if the header is found but the body is absent, lookups stop at dialog_body
        // and nothing from dialog_icon onward is searched.
        int id = IdRes.dialog_title;
        DialogTitle dialogTitle = (DialogTitle) ViewFinder.findChildViewById(rootView, id);
        if (dialogTitle != null) {
            id = IdRes.dialog_header;
            RelativeLayout headerLayout = (RelativeLayout) ViewFinder.findChildViewById(rootView, id);
            if (headerLayout != null) {
                id = IdRes.dialog_body;
                LinearLayout bodyLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                if (bodyLayout != null) {
                    id = IdRes.dialog_icon;
                    ImageView iconView = (ImageView) ViewFinder.findChildViewById(rootView, id);
                    if (iconView != null) {
                        // iconView and iconFrame are looked up separately by their own ids; bind
                        // does not check that one contains the other.
                        id = IdRes.dialog_icon_frame;
                        FrameLayout iconFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
                        if (iconFrame != null) {
                            id = IdRes.dialog_badge;
                            ImageView badgeView = (ImageView) ViewFinder.findChildViewById(rootView, id);
                            if (badgeView != null) {
                                id = IdRes.dialog_label;
                                TextView labelView = (TextView) ViewFinder.findChildViewById(rootView, id);
                                if (labelView != null) {
                                    id = IdRes.dialog_subtitle;
                                    TextView subtitleView = (TextView) ViewFinder.findChildViewById(rootView, id);
                                    if (subtitleView != null) {
                                        id = IdRes.dialog_hint;
                                        TextView hintView = (TextView) ViewFinder.findChildViewById(rootView, id);
                                        if (hintView != null) {
                                            id = IdRes.dialog_footer;
                                            LinearLayout footerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                                            if (footerLayout != null) {
                                                id = IdRes.dialog_negative_button;
                                                // The negative button sits between footer and
                                                // message in the sequence. With the footer found and
                                                // the negative button absent, the error names
                                                // dialog_negative_button even if the message view is
                                                // also absent.
                                                Button negativeButton = (Button) ViewFinder.findChildViewById(rootView, id);
                                                if (negativeButton != null) {
                                                    id = IdRes.dialog_message;
                                                    TextView messageView = (TextView) ViewFinder.findChildViewById(rootView, id);
                                                    if (messageView != null) {
                                                        id = IdRes.dialog_actions;
                                                        LinearLayout actionsLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                                                        if (actionsLayout != null) {
                                                            id = IdRes.dialog_buttons;
                                                            LinearLayout buttonsLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
                                                            if (buttonsLayout != null) {
                                                                id = IdRes.dialog_positive_button;
                                                                Button positiveButton = (Button) ViewFinder.findChildViewById(rootView, id);
                                                                if (positiveButton != null) {
                                                                    id = IdRes.dialog_cancel_button;
                                                                    Button cancelButton = (Button) ViewFinder.findChildViewById(rootView, id);
                                                                    // The root is cast to LinearLayout only after the
                                                                    // sixteenth view, the cancel button, is found, so a
                                                                    // root of another type throws ClassCastException
                                                                    // only after every lookup has succeeded.
                                                                    if (cancelButton != null) {
                                                                        return new DialogBinding((LinearLayout) rootView,
                                                                                dialogTitle,
                                                                                headerLayout,
                                                                                bodyLayout,
                                                                                iconView,
                                                                                iconFrame,
                                                                                badgeView,
                                                                                labelView,
                                                                                subtitleView,
                                                                                hintView,
                                                                                footerLayout,
                                                                                negativeButton,
                                                                                messageView,
                                                                                actionsLayout,
                                                                                buttonsLayout,
                                                                                positiveButton,
                                                                                cancelButton);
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
        // getResourceName converts the failing id into its full resource name for the message. It
        // throws Resources.NotFoundException instead if the id is unknown to the resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
