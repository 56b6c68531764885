/*
 * Inflates or wraps the chip-panel layout and finds six required children with View.findViewById,
 * keeping them in final fields with the LinearLayout root. The one-argument inflate delegates with
 * no parent. The three-argument inflate builds the tree and calls bind, which throws a
 * NullPointerException naming the first id it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.resources.IdRes;
import app.resources.LayoutRes;

public final class ChipBinding {
    private final LinearLayout root;

    public final Button button;

    public final CardView cardView;

    public final Chip chip;

    public final ChipGroup chipGroup;

    /**
     * bind sets this from the same view as root, so contentLayout and getRoot() return one
     * LinearLayout.
     */
    public final LinearLayout contentLayout;

    public final LinearLayout footerLayout;

    public final TextView labelText;

    private ChipBinding(LinearLayout root, Button button, Chip chip,
                        ChipGroup chipGroup, LinearLayout contentLayout,
                        CardView cardView, LinearLayout footerLayout,
                        TextView labelText) {
        this.root = root;
        this.button = button;
        this.chip = chip;
        this.chipGroup = chipGroup;
        this.contentLayout = contentLayout;
        this.cardView = cardView;
        this.footerLayout = footerLayout;
        this.labelText = labelText;
    }

    public LinearLayout getRoot() {
        return root;
    }

    /**
     * With a null parent and attachToParent false, the inflater has no parent to take layout
     * parameters from, and the view stays detached until the caller adds it.
     */
    public static ChipBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ChipBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                      boolean attachToParent) {
        // false keeps the inflater from attaching the view; the explicit addView below attaches it
        // instead, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(LayoutRes.chip_panel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ChipBinding bind(View rootView) {
        // Lookups here go straight through findViewById, which searches rootView and its
        // descendants and returns null when the id is absent. id is reassigned before each lookup
        // so the throw below names the one that failed.
        int id = IdRes.chip_panel_button;
        Button button = (Button) rootView.findViewById(id);
        if (button != null) {
            id = IdRes.chip_panel_chip;
            Chip chip = (Chip) rootView.findViewById(id);
            if (chip != null) {
                id = IdRes.chip_panel_group;
                ChipGroup chipGroup = (ChipGroup) rootView.findViewById(id);
                if (chipGroup != null) {
                    // The root is cast only after button, chip and group are found, so a root that
                    // is not a LinearLayout fails with ClassCastException only once those three
                    // exist.
                    LinearLayout contentLayout = (LinearLayout) rootView;
                    id = IdRes.chip_panel_card;
                    CardView cardView = (CardView) rootView.findViewById(id);
                    if (cardView != null) {
                        id = IdRes.chip_panel_footer;
                        LinearLayout footerLayout = (LinearLayout) rootView.findViewById(id);
                        if (footerLayout != null) {
                            id = IdRes.chip_panel_label;
                            TextView labelText = (TextView) rootView.findViewById(id);
                            if (labelText != null) {
                                return new ChipBinding(contentLayout,
                                        button,
                                        chip,
                                        chipGroup,
                                        contentLayout,
                                        cardView,
                                        footerLayout,
                                        labelText);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its resource name for the message. For
        // example, if only the label is missing, id is chip_panel_label at this point.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
