/*
 * Inflates or wraps the recorder-panel layout and finds an AudioWave, a status TextView and five
 * MaterialButtons, keeping them with the LinearLayout root. inflate builds the tree and passes it
 * to bind. bind searches for each id in a fixed order and throws a NullPointerException naming the
 * first one that is missing.
 */
package app.binding;

import views.ViewFinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import com.bravolor.mainmodel.custom.AudioWave;
import com.google.android.material.button.MaterialButton;

public final class RecorderPanelBinding {
    private final LinearLayout root;

    public final MaterialButton firstButton;

    public final MaterialButton fourthButton;

    public final MaterialButton fifthButton;

    public final MaterialButton secondButton;

    public final TextView statusText;

    public final MaterialButton thirdButton;

    public final AudioWave waveform;

    /**
     * Five parameters share the MaterialButton type, so their order must match the arguments
     * passed in bind exactly. A swap would compile and expose the wrong button under a field.
     */
    private RecorderPanelBinding(LinearLayout root, MaterialButton firstButton,
                                 MaterialButton fourthButton, MaterialButton fifthButton,
                                 MaterialButton secondButton, TextView statusText,
                                 MaterialButton thirdButton, AudioWave waveform) {
        this.root = root;
        this.firstButton = firstButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.secondButton = secondButton;
        this.statusText = statusText;
        this.thirdButton = thirdButton;
        this.waveform = waveform;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static RecorderPanelBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                               boolean attachToParent) {
        // false keeps the inflater from attaching the view; addView below does it only when
        // attachToParent is true, which needs a non-null parent.
        View root = inflater.inflate(LayoutRes.recorder_panel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RecorderPanelBinding bind(View rootView) {
        // The waveform is looked up first and the status text second, then the buttons in the
        // order first, fourth, fifth, second, third. This order decides which id is reported when
        // several are absent. For example, with the fourth and second buttons both missing, the
        // message names recorder_button_fourth.
        int id = IdRes.recorder_wave;
        AudioWave waveform = (AudioWave) ViewFinder.findChildViewById(rootView, id);
        if (waveform != null) {
            id = IdRes.recorder_status;
            TextView statusText = (TextView) ViewFinder.findChildViewById(rootView, id);
            if (statusText != null) {
                id = IdRes.recorder_button_first;
                MaterialButton firstButton = (MaterialButton) ViewFinder.findChildViewById(rootView, id);
                if (firstButton != null) {
                    id = IdRes.recorder_button_fourth;
                    MaterialButton fourthButton = (MaterialButton) ViewFinder.findChildViewById(rootView, id);
                    if (fourthButton != null) {
                        id = IdRes.recorder_button_fifth;
                        MaterialButton fifthButton = (MaterialButton) ViewFinder.findChildViewById(rootView, id);
                        if (fifthButton != null) {
                            id = IdRes.recorder_button_second;
                            MaterialButton secondButton = (MaterialButton) ViewFinder.findChildViewById(rootView, id);
                            if (secondButton != null) {
                                id = IdRes.recorder_button_third;
                                MaterialButton thirdButton = (MaterialButton) ViewFinder.findChildViewById(rootView, id);
                                if (thirdButton != null) {
                                    // The root cast runs only after all seven views are found, so
                                    // a root that is not a LinearLayout throws ClassCastException
                                    // here rather than the missing-view error.
                                    return new RecorderPanelBinding((LinearLayout) rootView, firstButton,
                                            fourthButton, fifthButton, secondButton, statusText, thirdButton,
                                            waveform);
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName resolves the failing numeric id to its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
