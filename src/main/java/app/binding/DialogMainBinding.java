/*
 * Holds typed references to every view with an id that the dialog_main layout must contain, so
 * callers reach them as fields instead of repeated lookups. Either inflate method builds the view
 * tree with LayoutInflater and hands its root to bind. bind looks up each required child by id and
 * throws at the first one not found; otherwise it passes all of them to the private constructor.
 * The instance never changes once built, and its fields point at views owned by the inflated tree.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.resources.IdRes;
import app.resources.LayoutRes;
import com.bravolor.mainmodel.custom.DialogTitle;
import com.google.android.material.card.MaterialCardView;
import views.ViewFinder;

/** ViewBinding for {@code R.layout.dialog_main}. */
public final class DialogMainBinding {
  /**
   * Top of the bound tree, kept private and exposed only through getRoot; it is typed as
   * LinearLayout because bind casts the view it receives to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the app's DialogTitle view, so a view of a different class under dialog_title fails
   * the cast in bind with ClassCastException rather than with the missing-view error.
   */
  @NonNull
  public final DialogTitle dialogTitle;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final Button resetButton;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final LinearLayout bodyLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Button actionButton;

  /**
   * Item 1 is bound as a row layout and a text only; items 2 to 6 follow the same pattern but add
   * an icon and a subtext.
   */
  @NonNull
  public final LinearLayout itemLayout1;

  @NonNull
  public final TextView itemText1;

  @NonNull
  public final LinearLayout itemLayout2;

  @NonNull
  public final ImageView itemIcon2;

  @NonNull
  public final TextView itemText2;

  @NonNull
  public final TextView itemSubtext2;

  @NonNull
  public final LinearLayout itemLayout3;

  @NonNull
  public final ImageView itemIcon3;

  @NonNull
  public final TextView itemText3;

  @NonNull
  public final TextView itemSubtext3;

  @NonNull
  public final LinearLayout itemLayout4;

  @NonNull
  public final ImageView itemIcon4;

  @NonNull
  public final TextView itemText4;

  @NonNull
  public final TextView itemSubtext4;

  @NonNull
  public final LinearLayout itemLayout5;

  @NonNull
  public final ImageView itemIcon5;

  @NonNull
  public final TextView itemText5;

  @NonNull
  public final TextView itemSubtext5;

  @NonNull
  public final LinearLayout itemLayout6;

  @NonNull
  public final ImageView itemIcon6;

  @NonNull
  public final TextView itemText6;

  @NonNull
  public final TextView itemSubtext6;

  /**
   * From item 7 on, no row layout is bound, and each item up to item 11 is just an icon and a
   * text.
   */
  @NonNull
  public final ImageView itemIcon7;

  @NonNull
  public final TextView itemText7;

  @NonNull
  public final ImageView itemIcon8;

  @NonNull
  public final TextView itemText8;

  @NonNull
  public final ImageView itemIcon9;

  @NonNull
  public final TextView itemText9;

  @NonNull
  public final ImageView itemIcon10;

  @NonNull
  public final TextView itemText10;

  @NonNull
  public final ImageView itemIcon11;

  @NonNull
  public final TextView itemText11;

  /**
   * Item 12 is bound as an icon alone, with no matching text view.
   */
  @NonNull
  public final ImageView itemIcon12;

  /**
   * Cards 1 and 2 each bind a MaterialCardView with a text and a subtext, and only card 1 also
   * binds a button; card 3 repeats the text and subtext pattern further down.
   */
  @NonNull
  public final MaterialCardView cardView1;

  @NonNull
  public final TextView cardText1;

  @NonNull
  public final TextView cardSubtext1;

  @NonNull
  public final Button cardButton;

  @NonNull
  public final MaterialCardView cardView2;

  @NonNull
  public final TextView cardText2;

  @NonNull
  public final TextView cardSubtext2;

  /**
   * The footer group is a container, two texts, an icon and a label, and bind requires each of
   * them.
   */
  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final TextView footerText1;

  @NonNull
  public final TextView footerText2;

  @NonNull
  public final ImageView footerIcon;

  @NonNull
  public final TextView footerLabel;

  /**
   * The extra group binds a container together with its own icon, text and button.
   */
  @NonNull
  public final LinearLayout extraLayout;

  @NonNull
  public final ImageView extraIcon;

  @NonNull
  public final TextView extraText;

  @NonNull
  public final Button extraButton;

  @NonNull
  public final MaterialCardView cardView3;

  @NonNull
  public final TextView cardText3;

  @NonNull
  public final TextView cardSubtext3;

  /**
   * tailLayout1 is followed by two texts, while tailLayout2 and tailLayout3 are bound as
   * containers with no child views of their own here.
   */
  @NonNull
  public final LinearLayout tailLayout1;

  @NonNull
  public final TextView tailText1;

  @NonNull
  public final TextView tailText2;

  @NonNull
  public final LinearLayout tailLayout2;

  @NonNull
  public final LinearLayout tailLayout3;

  private DialogMainBinding(@NonNull LinearLayout rootView, @NonNull DialogTitle dialogTitle,
      @NonNull Button cancelButton, @NonNull Button confirmButton, @NonNull Button resetButton,
      @NonNull LinearLayout headerLayout, @NonNull LinearLayout bodyLayout,
      @NonNull TextView titleText, @NonNull Button actionButton, @NonNull LinearLayout itemLayout1,
      @NonNull TextView itemText1, @NonNull LinearLayout itemLayout2,
      @NonNull ImageView itemIcon2, @NonNull TextView itemText2, @NonNull TextView itemSubtext2,
      @NonNull LinearLayout itemLayout3, @NonNull ImageView itemIcon3, @NonNull TextView itemText3,
      @NonNull TextView itemSubtext3, @NonNull LinearLayout itemLayout4,
      @NonNull ImageView itemIcon4, @NonNull TextView itemText4, @NonNull TextView itemSubtext4,
      @NonNull LinearLayout itemLayout5, @NonNull ImageView itemIcon5, @NonNull TextView itemText5,
      @NonNull TextView itemSubtext5, @NonNull LinearLayout itemLayout6,
      @NonNull ImageView itemIcon6, @NonNull TextView itemText6, @NonNull TextView itemSubtext6,
      @NonNull ImageView itemIcon7, @NonNull TextView itemText7, @NonNull ImageView itemIcon8,
      @NonNull TextView itemText8, @NonNull ImageView itemIcon9, @NonNull TextView itemText9,
      @NonNull ImageView itemIcon10, @NonNull TextView itemText10,
      @NonNull ImageView itemIcon11, @NonNull TextView itemText11,
      @NonNull ImageView itemIcon12, @NonNull MaterialCardView cardView1,
      @NonNull TextView cardText1, @NonNull TextView cardSubtext1, @NonNull Button cardButton,
      @NonNull MaterialCardView cardView2, @NonNull TextView cardText2,
      @NonNull TextView cardSubtext2, @NonNull LinearLayout footerLayout,
      @NonNull TextView footerText1, @NonNull TextView footerText2, @NonNull ImageView footerIcon,
      @NonNull TextView footerLabel, @NonNull LinearLayout extraLayout,
      @NonNull ImageView extraIcon, @NonNull TextView extraText, @NonNull Button extraButton,
      @NonNull MaterialCardView cardView3, @NonNull TextView cardText3,
      @NonNull TextView cardSubtext3, @NonNull LinearLayout tailLayout1,
      @NonNull TextView tailText1, @NonNull TextView tailText2, @NonNull LinearLayout tailLayout2,
      @NonNull LinearLayout tailLayout3) {
    // Plain field copies in parameter order; nothing is checked or wrapped, so each field is the
    // very view object bind found.
    this.rootView = rootView;
    this.dialogTitle = dialogTitle;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.resetButton = resetButton;
    this.headerLayout = headerLayout;
    this.bodyLayout = bodyLayout;
    this.titleText = titleText;
    this.actionButton = actionButton;
    this.itemLayout1 = itemLayout1;
    this.itemText1 = itemText1;
    this.itemLayout2 = itemLayout2;
    this.itemIcon2 = itemIcon2;
    this.itemText2 = itemText2;
    this.itemSubtext2 = itemSubtext2;
    this.itemLayout3 = itemLayout3;
    this.itemIcon3 = itemIcon3;
    this.itemText3 = itemText3;
    this.itemSubtext3 = itemSubtext3;
    this.itemLayout4 = itemLayout4;
    this.itemIcon4 = itemIcon4;
    this.itemText4 = itemText4;
    this.itemSubtext4 = itemSubtext4;
    this.itemLayout5 = itemLayout5;
    this.itemIcon5 = itemIcon5;
    this.itemText5 = itemText5;
    this.itemSubtext5 = itemSubtext5;
    this.itemLayout6 = itemLayout6;
    this.itemIcon6 = itemIcon6;
    this.itemText6 = itemText6;
    this.itemSubtext6 = itemSubtext6;
    this.itemIcon7 = itemIcon7;
    this.itemText7 = itemText7;
    this.itemIcon8 = itemIcon8;
    this.itemText8 = itemText8;
    this.itemIcon9 = itemIcon9;
    this.itemText9 = itemText9;
    this.itemIcon10 = itemIcon10;
    this.itemText10 = itemText10;
    this.itemIcon11 = itemIcon11;
    this.itemText11 = itemText11;
    this.itemIcon12 = itemIcon12;
    this.cardView1 = cardView1;
    this.cardText1 = cardText1;
    this.cardSubtext1 = cardSubtext1;
    this.cardButton = cardButton;
    this.cardView2 = cardView2;
    this.cardText2 = cardText2;
    this.cardSubtext2 = cardSubtext2;
    this.footerLayout = footerLayout;
    this.footerText1 = footerText1;
    this.footerText2 = footerText2;
    this.footerIcon = footerIcon;
    this.footerLabel = footerLabel;
    this.extraLayout = extraLayout;
    this.extraIcon = extraIcon;
    this.extraText = extraText;
    this.extraButton = extraButton;
    this.cardView3 = cardView3;
    this.cardText3 = cardText3;
    this.cardSubtext3 = cardSubtext3;
    this.tailLayout1 = tailLayout1;
    this.tailText1 = tailText1;
    this.tailText2 = tailText2;
    this.tailLayout2 = tailLayout2;
    this.tailLayout3 = tailLayout3;
  }

  /**
   * Returns the same LinearLayout that bind received, which is the view a caller adds to a window
   * or dialog.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container and nothing
   * is attached; the caller must add getRoot to a view hierarchy itself.
   */
  @NonNull
  public static DialogMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is then called on it
   * directly.
   */
  @NonNull
  public static DialogMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build layout parameters suited to
    // that parent while keeping the root detached. The return value is then the inflated root
    // itself rather than the parent, which is what bind needs.
    View root = inflater.inflate(LayoutRes.dialog_main, parent, false);
    // Attaching happens here, after inflation, so addView receives a view that already carries the
    // layout parameters created from parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a child is missing the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the ids below. rootView itself must be a LinearLayout, or
   * the cast in the final constructor call throws ClassCastException after every lookup has
   * succeeded.
   */
  @NonNull
  public static DialogMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // The labeled block gives a single exit for all failed lookups: a successful run returns from
    // inside it, and any break drops to the throw after it. id is declared without a value but
    // read after the block, which Java allows only because the first statement inside assigns it
    // before any break can run.
    missingId: {
      // id is set before each lookup so that, on a break, it still names the view that was not
      // found; setting it after the lookup would report the previous id instead.
      id = IdRes.dialog_title;
      // Casting null succeeds in Java, so a missing view reaches the null check below instead of
      // failing here, while a view of another class under this id fails here with
      // ClassCastException.
      DialogTitle dialogTitle = (DialogTitle) ViewFinder.findChildViewById(rootView, id);
      // Each check runs right after its own lookup, so no later lookup runs once a view is found
      // missing.
      if (dialogTitle == null) {
        break missingId;
      }

      // Lookup order decides which id the error names when several are absent. If both
      // cancel_button and reset_button are gone, the break here fires first and only cancel_button
      // is reported.
      id = IdRes.cancel_button;
      Button cancelButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = IdRes.confirm_button;
      Button confirmButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = IdRes.reset_button;
      Button resetButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = IdRes.header_layout;
      LinearLayout headerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = IdRes.body_layout;
      LinearLayout bodyLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (bodyLayout == null) {
        break missingId;
      }

      id = IdRes.title_text;
      TextView titleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = IdRes.action_button;
      Button actionButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // Items 1 to 6 each start with their row layout, then the icon where one exists, then the
      // text and the subtext.
      id = IdRes.item_layout_1;
      LinearLayout itemLayout1 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (itemLayout1 == null) {
        break missingId;
      }

      id = IdRes.item_text_1;
      TextView itemText1 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText1 == null) {
        break missingId;
      }

      id = IdRes.item_layout_2;
      LinearLayout itemLayout2 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (itemLayout2 == null) {
        break missingId;
      }

      id = IdRes.item_icon_2;
      ImageView itemIcon2 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon2 == null) {
        break missingId;
      }

      id = IdRes.item_text_2;
      TextView itemText2 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText2 == null) {
        break missingId;
      }

      id = IdRes.item_subtext_2;
      TextView itemSubtext2 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemSubtext2 == null) {
        break missingId;
      }

      id = IdRes.item_layout_3;
      LinearLayout itemLayout3 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (itemLayout3 == null) {
        break missingId;
      }

      id = IdRes.item_icon_3;
      ImageView itemIcon3 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon3 == null) {
        break missingId;
      }

      id = IdRes.item_text_3;
      TextView itemText3 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText3 == null) {
        break missingId;
      }

      id = IdRes.item_subtext_3;
      TextView itemSubtext3 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemSubtext3 == null) {
        break missingId;
      }

      id = IdRes.item_layout_4;
      LinearLayout itemLayout4 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (itemLayout4 == null) {
        break missingId;
      }

      id = IdRes.item_icon_4;
      ImageView itemIcon4 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon4 == null) {
        break missingId;
      }

      id = IdRes.item_text_4;
      TextView itemText4 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText4 == null) {
        break missingId;
      }

      id = IdRes.item_subtext_4;
      TextView itemSubtext4 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemSubtext4 == null) {
        break missingId;
      }

      id = IdRes.item_layout_5;
      LinearLayout itemLayout5 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (itemLayout5 == null) {
        break missingId;
      }

      id = IdRes.item_icon_5;
      ImageView itemIcon5 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon5 == null) {
        break missingId;
      }

      id = IdRes.item_text_5;
      TextView itemText5 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText5 == null) {
        break missingId;
      }

      id = IdRes.item_subtext_5;
      TextView itemSubtext5 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemSubtext5 == null) {
        break missingId;
      }

      id = IdRes.item_layout_6;
      LinearLayout itemLayout6 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (itemLayout6 == null) {
        break missingId;
      }

      id = IdRes.item_icon_6;
      ImageView itemIcon6 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon6 == null) {
        break missingId;
      }

      id = IdRes.item_text_6;
      TextView itemText6 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText6 == null) {
        break missingId;
      }

      id = IdRes.item_subtext_6;
      TextView itemSubtext6 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemSubtext6 == null) {
        break missingId;
      }

      // Items 7 to 11 have no row layout here, so each lookup pair is icon then text.
      id = IdRes.item_icon_7;
      ImageView itemIcon7 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon7 == null) {
        break missingId;
      }

      id = IdRes.item_text_7;
      TextView itemText7 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText7 == null) {
        break missingId;
      }

      id = IdRes.item_icon_8;
      ImageView itemIcon8 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon8 == null) {
        break missingId;
      }

      id = IdRes.item_text_8;
      TextView itemText8 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText8 == null) {
        break missingId;
      }

      id = IdRes.item_icon_9;
      ImageView itemIcon9 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon9 == null) {
        break missingId;
      }

      id = IdRes.item_text_9;
      TextView itemText9 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText9 == null) {
        break missingId;
      }

      id = IdRes.item_icon_10;
      ImageView itemIcon10 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon10 == null) {
        break missingId;
      }

      id = IdRes.item_text_10;
      TextView itemText10 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText10 == null) {
        break missingId;
      }

      id = IdRes.item_icon_11;
      ImageView itemIcon11 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon11 == null) {
        break missingId;
      }

      id = IdRes.item_text_11;
      TextView itemText11 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (itemText11 == null) {
        break missingId;
      }

      // Item 12 is looked up as an icon only; no item_text_12 is required.
      id = IdRes.item_icon_12;
      ImageView itemIcon12 = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (itemIcon12 == null) {
        break missingId;
      }

      // Card lookups follow the field order: the card view, then its texts, with card_button
      // checked for card 1 only.
      id = IdRes.card_view_1;
      MaterialCardView cardView1 = (MaterialCardView) ViewFinder.findChildViewById(rootView, id);
      if (cardView1 == null) {
        break missingId;
      }

      id = IdRes.card_text_1;
      TextView cardText1 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (cardText1 == null) {
        break missingId;
      }

      id = IdRes.card_subtext_1;
      TextView cardSubtext1 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (cardSubtext1 == null) {
        break missingId;
      }

      id = IdRes.card_button;
      Button cardButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (cardButton == null) {
        break missingId;
      }

      id = IdRes.card_view_2;
      MaterialCardView cardView2 = (MaterialCardView) ViewFinder.findChildViewById(rootView, id);
      if (cardView2 == null) {
        break missingId;
      }

      id = IdRes.card_text_2;
      TextView cardText2 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (cardText2 == null) {
        break missingId;
      }

      id = IdRes.card_subtext_2;
      TextView cardSubtext2 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (cardSubtext2 == null) {
        break missingId;
      }

      // The footer and extra groups are checked container first, then the views listed inside
      // them.
      id = IdRes.footer_layout;
      LinearLayout footerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = IdRes.footer_text_1;
      TextView footerText1 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (footerText1 == null) {
        break missingId;
      }

      id = IdRes.footer_text_2;
      TextView footerText2 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (footerText2 == null) {
        break missingId;
      }

      id = IdRes.footer_icon;
      ImageView footerIcon = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (footerIcon == null) {
        break missingId;
      }

      id = IdRes.footer_label;
      TextView footerLabel = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (footerLabel == null) {
        break missingId;
      }

      id = IdRes.extra_layout;
      LinearLayout extraLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (extraLayout == null) {
        break missingId;
      }

      id = IdRes.extra_icon;
      ImageView extraIcon = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (extraIcon == null) {
        break missingId;
      }

      id = IdRes.extra_text;
      TextView extraText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (extraText == null) {
        break missingId;
      }

      id = IdRes.extra_button;
      Button extraButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (extraButton == null) {
        break missingId;
      }

      id = IdRes.card_view_3;
      MaterialCardView cardView3 = (MaterialCardView) ViewFinder.findChildViewById(rootView, id);
      if (cardView3 == null) {
        break missingId;
      }

      id = IdRes.card_text_3;
      TextView cardText3 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (cardText3 == null) {
        break missingId;
      }

      id = IdRes.card_subtext_3;
      TextView cardSubtext3 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (cardSubtext3 == null) {
        break missingId;
      }

      // Tail lookups mirror the tail fields: one layout, two texts, then two more layouts.
      id = IdRes.tail_layout_1;
      LinearLayout tailLayout1 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (tailLayout1 == null) {
        break missingId;
      }

      id = IdRes.tail_text_1;
      TextView tailText1 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (tailText1 == null) {
        break missingId;
      }

      id = IdRes.tail_text_2;
      TextView tailText2 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (tailText2 == null) {
        break missingId;
      }

      id = IdRes.tail_layout_2;
      LinearLayout tailLayout2 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (tailLayout2 == null) {
        break missingId;
      }

      // This is the last required lookup; passing it means all sixty-five child views are
      // non-null.
      id = IdRes.tail_layout_3;
      LinearLayout tailLayout3 = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (tailLayout3 == null) {
        break missingId;
      }

      // Reached only when every lookup has found its view. The argument list must stay in the
      // constructor's parameter order, and this is the only place rootView is cast to
      // LinearLayout.
      return new DialogMainBinding((LinearLayout) rootView, dialogTitle, cancelButton,
          confirmButton, resetButton, headerLayout, bodyLayout, titleText, actionButton,
          itemLayout1, itemText1, itemLayout2, itemIcon2, itemText2, itemSubtext2, itemLayout3,
          itemIcon3, itemText3, itemSubtext3, itemLayout4, itemIcon4, itemText4, itemSubtext4,
          itemLayout5, itemIcon5, itemText5, itemSubtext5, itemLayout6, itemIcon6, itemText6,
          itemSubtext6, itemIcon7, itemText7, itemIcon8, itemText8, itemIcon9, itemText9, itemIcon10,
          itemText10, itemIcon11, itemText11, itemIcon12, cardView1, cardText1, cardSubtext1,
          cardButton, cardView2, cardText2, cardSubtext2, footerLayout, footerText1, footerText2,
          footerIcon, footerLabel, extraLayout, extraIcon, extraText, extraButton, cardView3,
          cardText3, cardSubtext3, tailLayout1, tailText1, tailText2, tailLayout2, tailLayout3);
    }
    // getResourceName turns the stored id into the full package:type/entry name, so the message
    // shows the layout id by name rather than as a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is reported as a NullPointerException carrying that name, not as a null return, so
    // callers of bind and of both inflate methods never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
