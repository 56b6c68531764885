/*
 * Binds the children of the options_form layout to typed fields: radio buttons, check boxes,
 * buttons, images, a progress bar and a text input. inflate builds the tree with LayoutInflater
 * and passes its root to bind. bind looks up each child by id in a fixed order and throws at the
 * first one that is absent, so only a complete set reaches the private constructor. The reset and
 * cancel buttons are found under ids prefixed with options_, though their fields keep the plain
 * names.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.resources.IdRes;
import app.resources.LayoutRes;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import views.ViewFinder;

/** ViewBinding for {@code R.layout.options_form}. */
public final class OptionsFormBinding {
  /**
   * Exposed only through getRoot; bind casts the view it receives to LinearLayout to fill this
   * field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * Five MaterialRadioButton fields are bound one by one and interleaved with other views; they
   * are not gathered into any group object here.
   */
  @NonNull
  public final MaterialRadioButton radioOption1;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Button resetButton;

  @NonNull
  public final Button cancelButton;

  /**
   * checkBox1 and checkBox2 are typed as the platform CheckBox, while materialCheckBox1 and
   * materialCheckBox2 use MaterialCheckBox; each cast in bind must match the view class placed
   * under that id.
   */
  @NonNull
  public final CheckBox checkBox1;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final CheckBox checkBox2;

  @NonNull
  public final MaterialRadioButton radioOption2;

  @NonNull
  public final LinearLayout optionLayout;

  @NonNull
  public final MaterialRadioButton radioOption3;

  @NonNull
  public final MaterialCheckBox materialCheckBox1;

  @NonNull
  public final MaterialCheckBox materialCheckBox2;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final MaterialRadioButton radioOption4;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialRadioButton radioOption5;

  @NonNull
  public final TextInputEditText inputField;

  private OptionsFormBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentLayout,
      @NonNull MaterialRadioButton radioOption1, @NonNull ImageView iconView,
      @NonNull Button saveButton, @NonNull Button resetButton, @NonNull Button cancelButton,
      @NonNull CheckBox checkBox1, @NonNull TextView labelText, @NonNull CheckBox checkBox2,
      @NonNull MaterialRadioButton radioOption2, @NonNull LinearLayout optionLayout,
      @NonNull MaterialRadioButton radioOption3, @NonNull MaterialCheckBox materialCheckBox1,
      @NonNull MaterialCheckBox materialCheckBox2, @NonNull ImageView previewImage,
      @NonNull MaterialRadioButton radioOption4, @NonNull ProgressBar progressBar,
      @NonNull MaterialRadioButton radioOption5, @NonNull TextInputEditText inputField) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.radioOption1 = radioOption1;
    this.iconView = iconView;
    this.saveButton = saveButton;
    this.resetButton = resetButton;
    this.cancelButton = cancelButton;
    this.checkBox1 = checkBox1;
    this.labelText = labelText;
    this.checkBox2 = checkBox2;
    this.radioOption2 = radioOption2;
    this.optionLayout = optionLayout;
    this.radioOption3 = radioOption3;
    this.materialCheckBox1 = materialCheckBox1;
    this.materialCheckBox2 = materialCheckBox2;
    this.previewImage = previewImage;
    this.radioOption4 = radioOption4;
    this.progressBar = progressBar;
    this.radioOption5 = radioOption5;
    this.inputField = inputField;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing; the caller must add getRoot to a hierarchy.
   */
  @NonNull
  public static OptionsFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static OptionsFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the result is the inflated root; parent only shapes
    // its layout parameters.
    View root = inflater.inflate(LayoutRes.options_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing child throws here even if the root was already added to parent above.
    return bind(root);
  }

  @NonNull
  public static OptionsFormBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // A break leaves id holding the id of the failing lookup and skips the return, so control
    // reaches the throw after the block.
    missingId: {
      id = IdRes.content_layout;
      LinearLayout contentLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = IdRes.radio_option_1;
      MaterialRadioButton radioOption1 = (MaterialRadioButton) ViewFinder.findChildViewById(rootView, id);
      if (radioOption1 == null) {
        break missingId;
      }

      id = IdRes.icon_view;
      ImageView iconView = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = IdRes.save_button;
      Button saveButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The resetButton field is filled from options_reset_button and cancelButton from
      // options_cancel_button; renaming either id means changing these lines, not the field names.
      id = IdRes.options_reset_button;
      Button resetButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = IdRes.options_cancel_button;
      Button cancelButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = IdRes.check_box_1;
      CheckBox checkBox1 = (CheckBox) ViewFinder.findChildViewById(rootView, id);
      if (checkBox1 == null) {
        break missingId;
      }

      id = IdRes.label_text;
      TextView labelText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = IdRes.check_box_2;
      CheckBox checkBox2 = (CheckBox) ViewFinder.findChildViewById(rootView, id);
      if (checkBox2 == null) {
        break missingId;
      }

      id = IdRes.radio_option_2;
      MaterialRadioButton radioOption2 = (MaterialRadioButton) ViewFinder.findChildViewById(rootView, id);
      // A null check after the cast still works, because casting a null lookup result never
      // throws; only a view of the wrong class would.
      if (radioOption2 == null) {
        break missingId;
      }

      id = IdRes.option_layout;
      LinearLayout optionLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (optionLayout == null) {
        break missingId;
      }

      id = IdRes.radio_option_3;
      MaterialRadioButton radioOption3 = (MaterialRadioButton) ViewFinder.findChildViewById(rootView, id);
      if (radioOption3 == null) {
        break missingId;
      }

      id = IdRes.material_check_box_1;
      MaterialCheckBox materialCheckBox1 = (MaterialCheckBox) ViewFinder.findChildViewById(rootView, id);
      if (materialCheckBox1 == null) {
        break missingId;
      }

      id = IdRes.material_check_box_2;
      MaterialCheckBox materialCheckBox2 = (MaterialCheckBox) ViewFinder.findChildViewById(rootView, id);
      if (materialCheckBox2 == null) {
        break missingId;
      }

      id = IdRes.preview_image;
      ImageView previewImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = IdRes.radio_option_4;
      MaterialRadioButton radioOption4 = (MaterialRadioButton) ViewFinder.findChildViewById(rootView, id);
      if (radioOption4 == null) {
        break missingId;
      }

      id = IdRes.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = IdRes.radio_option_5;
      MaterialRadioButton radioOption5 = (MaterialRadioButton) ViewFinder.findChildViewById(rootView, id);
      if (radioOption5 == null) {
        break missingId;
      }

      // This is the last required lookup; a TextInputEditText under input_field completes the set
      // of nineteen children.
      id = IdRes.input_field;
      TextInputEditText inputField = (TextInputEditText) ViewFinder.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only at this point, so a root of another type fails with
      // ClassCastException after every lookup has passed.
      return new OptionsFormBinding((LinearLayout) rootView, contentLayout, radioOption1, iconView,
          saveButton, resetButton, cancelButton, checkBox1, labelText, checkBox2, radioOption2,
          optionLayout, radioOption3, materialCheckBox1, materialCheckBox2, previewImage,
          radioOption4, progressBar, radioOption5, inputField);
    }
    // The id left over from the failed lookup is turned into its full resource name for the
    // message, and the failure is a NullPointerException rather than a null result.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
