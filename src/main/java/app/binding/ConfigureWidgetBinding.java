/*
 * Wraps an inflated widget setup layout and exposes ten of its child views as final fields, found
 * once by id in bind. inflate loads the layout and then calls bind, while bind alone can wrap a
 * view tree that already exists. After construction the fields never change.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravolor.mainmodel.extension.ColorHorizontalScrollView;
import com.google.android.material.chip.ChipGroup;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * Holds the views of the word-of-day widget setup screen: widget type, text size, app name switch,
 * background choice with its preview, and the save button.
 */
public final class ConfigureWidgetBinding {
    private final LinearLayout root;

    public final RadioGroup typeGroup;

    public final RadioButton radioType1;

    public final RadioButton radioType2;

    public final RadioButton radioType3;

    public final RadioButton radioType4;

    public final ChipGroup textSizeGroup;

    public final CheckBox showAppNameCheck;

    public final ColorHorizontalScrollView colorScroll;

    public final View preview;

    public final Button saveButton;

    private ConfigureWidgetBinding(LinearLayout root, RadioGroup typeGroup, RadioButton radioType1,
                                   RadioButton radioType2, RadioButton radioType3,
                                   RadioButton radioType4, ChipGroup textSizeGroup,
                                   CheckBox showAppNameCheck, ColorHorizontalScrollView colorScroll,
                                   View preview, Button saveButton) {
        this.root = root;
        this.typeGroup = typeGroup;
        this.radioType1 = radioType1;
        this.radioType2 = radioType2;
        this.radioType3 = radioType3;
        this.radioType4 = radioType4;
        this.textSizeGroup = textSizeGroup;
        this.showAppNameCheck = showAppNameCheck;
        this.colorScroll = colorScroll;
        this.preview = preview;
        this.saveButton = saveButton;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static ConfigureWidgetBinding inflate(LayoutInflater inflater) {
        // A null parent with false means the root's layout params from the layout are not resolved
        // against any container, and the caller places the returned root itself.
        return inflate(inflater, null, false);
    }

    public static ConfigureWidgetBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                 boolean attachToParent) {
        // The parent is passed only so the root's layout params are generated from it, and
        // attaching is done by hand below. So attachToParent true needs a non-null parent, or
        // addView throws. The root is added before bind runs, so it stays in the parent if bind
        // throws.
        View root = inflater.inflate(LayoutRes.configure_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ConfigureWidgetBinding bind(View rootView) {
        // The order here must match the casts in the constructor call below. Index 0 is the
        // RadioGroup, 1 to 4 are the radio buttons, 5 is the ChipGroup, 6 the CheckBox, 7 the
        // scroll view, 8 the plain preview View and 9 the Button.
        int[] ids = {IdRes.configure_type_group, IdRes.idRadioType1, IdRes.idRadioType2,
                IdRes.idRadioType3, IdRes.idRadioType4, IdRes.configure_text_size_group,
                IdRes.configure_show_app_name, IdRes.configure_color_scroll,
                IdRes.configure_preview, IdRes.configure_save_button};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = rootView.findViewById(ids[i]);
            // The first id that findViewById cannot find under rootView ends the loop. Its full
            // resource name goes into the message, and later ids are never checked.
            if (views[i] == null) {
                String missingId = rootView.getResources().getResourceName(ids[i]);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
        // rootView itself must be a LinearLayout. A view found under an id but of another type
        // throws ClassCastException here rather than the message above.
        return new ConfigureWidgetBinding((LinearLayout) rootView, (RadioGroup) views[0],
                (RadioButton) views[1], (RadioButton) views[2], (RadioButton) views[3],
                (RadioButton) views[4], (ChipGroup) views[5], (CheckBox) views[6],
                (ColorHorizontalScrollView) views[7], views[8], (Button) views[9]);
    }
}
