/*
 * Resolves the fifty-eight child views of a LinearLayout-rooted dialog layout once and exposes
 * them as public final fields, so callers never repeat lookups. inflate, or its shortcut
 * inflateDefault, builds the tree from LayoutRes.dialogSortLayoutId and passes it to bind. bind
 * can also be used on a tree inflated elsewhere. bind searches for each child with
 * ViewFinder.findChildViewById in the order the fields are declared and throws a
 * NullPointerException naming the first ID that yields nothing. Only after every lookup succeeds
 * does it call the private constructor, so every field of a returned instance is non-null. getRoot
 * hands back the root that was bound.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import com.bravolor.mainmodel.custom.DialogTitle;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import views.ViewFinder;

/**
 * View binding d'une boîte de dialogue.
 */
public final class DialogSortBinding {

    /**
     * Kept private and returned by getRoot. bind fills it by casting the view it receives, so the
     * layout's top-level element must be a LinearLayout or construction fails before any field is
     * set.
     */
    @NonNull
    private final LinearLayout rootView;
    /**
     * Resolved from IdRes.checkAllId as the first lookup in bind. Like every public field here it
     * is final and assigned once, so if the caller later removes or replaces this child in the
     * hierarchy, the field still points at the old view.
     */
    @NonNull
    public final CheckBox checkAll;
    /**
     * filterContainer and filterList come from separate IDs and are stored independently. bind
     * only checks that both are found, not that the list sits inside the container.
     */
    @NonNull
    public final LinearLayout filterContainer;
    /**
     * Nothing in this class sets an adapter or layout manager on filterList or rangeList. The
     * binding only supplies the references, and the caller configures them after bind returns.
     */
    @NonNull
    public final RecyclerView filterList;
    /**
     * sortContainer is a required LinearLayout. If it is absent, bind throws before cancelButton
     * or any later view is looked up.
     */
    @NonNull
    public final LinearLayout sortContainer;
    /**
     * cancelButton and applyButton are typed as plain Button, unlike most buttons here, which are
     * MaterialButton. Because MaterialButton extends Button, either kind of view at these IDs
     * passes the cast in bind.
     */
    @NonNull
    public final Button cancelButton;
    @NonNull
    public final Button applyButton;
    @NonNull
    public final LinearLayout rangeContainer;
    /**
     * Stored with the RecyclerView base type. A RecyclerView subclass at rangeListId still passes
     * the cast, but callers reach it only through the base-class API unless they cast again.
     */
    @NonNull
    public final RecyclerView rangeList;
    /**
     * priceContainer and dateContainer are resolved one after the other. A failure on
     * priceContainer means dateContainer is never checked in that call.
     */
    @NonNull
    public final LinearLayout priceContainer;
    /**
     * Resolved with IdRes.dateContainerId, the same constant ChartBinding uses for its container
     * field, so renaming or removing that ID affects both bindings at once.
     */
    @NonNull
    public final LinearLayout dateContainer;
    /**
     * searchInput and limitInput are the two EditText fields. This class never reads, validates or
     * listens to their text, so empty or malformed input is entirely the caller's concern.
     */
    @NonNull
    public final EditText searchInput;
    /**
     * Typed as the custom DialogTitle view. It is the only field here whose type comes from
     * outside the Android, AndroidX and Material libraries.
     */
    @NonNull
    public final DialogTitle dialogTitle;
    /**
     * The four sort radio buttons are bound as four independent fields. No RadioGroup is resolved
     * or stored here, so any exclusive checking between them depends on the layout or on caller
     * code.
     */
    @NonNull
    public final RadioButton sortByNameRadio;
    @NonNull
    public final RadioButton sortByDateRadio;
    @NonNull
    public final RadioButton sortByPriceRadio;
    @NonNull
    public final RadioButton sortByRatingRadio;
    /**
     * optionsContainer is declared right before the six tag buttons. A missing optionsContainer
     * therefore stops bind before any tag button is looked up.
     */
    @NonNull
    public final LinearLayout optionsContainer;
    /**
     * Six MaterialButtons resolved from tagButtonOneId through tagButtonSixId. The declaration,
     * the constructor parameters, the assignments, the lookups and the constructor call all list
     * them in the same one-to-six order.
     */
    @NonNull
    public final MaterialButton tagButtonOne;
    @NonNull
    public final MaterialButton tagButtonTwo;
    @NonNull
    public final MaterialButton tagButtonThree;
    @NonNull
    public final MaterialButton tagButtonFour;
    @NonNull
    public final MaterialButton tagButtonFive;
    @NonNull
    public final MaterialButton tagButtonSix;
    /**
     * toggleContainer is looked up directly from the root, like every other field. Its link to
     * primaryToggleGroup, if any, is not checked by bind.
     */
    @NonNull
    public final LinearLayout toggleContainer;
    /**
     * One of five MaterialButtonToggleGroup fields, with secondaryToggleGroup, modeToggleGroup,
     * viewToggleGroup and sizeToggleGroup. Each references the group view itself, not any button
     * inside it.
     */
    @NonNull
    public final MaterialButtonToggleGroup primaryToggleGroup;
    /**
     * categorySpinner and unitSpinner are cast to AppCompatSpinner, so the view instance created
     * at these IDs must be an AppCompatSpinner or a subclass. Any other Spinner class fails the
     * cast in bind.
     */
    @NonNull
    public final AppCompatSpinner categorySpinner;
    /**
     * iconView is the only ImageView in this binding. Like every other field it is mandatory, so
     * bind throws when its ID is absent even if the caller never touches it.
     */
    @NonNull
    public final ImageView iconView;
    /**
     * resetButton sits between iconView and secondaryToggleGroup. That position is mirrored in the
     * constructor and in bind, and the order of parameters is the only thing linking arguments to
     * fields.
     */
    @NonNull
    public final MaterialButton resetButton;
    @NonNull
    public final MaterialButtonToggleGroup secondaryToggleGroup;
    /**
     * moreButton and lessButton are looked up consecutively and passed to the constructor as
     * adjacent MaterialButton arguments. Reordering one without the other would compile and
     * silently exchange them.
     */
    @NonNull
    public final MaterialButton moreButton;
    @NonNull
    public final MaterialButton lessButton;
    @NonNull
    public final LinearLayout footerContainer;
    /**
     * summaryText, hintText and unitText are the TextView fields. The binding sets no text on
     * them, so they show what the layout declares until the caller updates them.
     */
    @NonNull
    public final TextView summaryText;
    /**
     * confirmButton is a MaterialButton, while applyButton and okButton are plain Button. The
     * declared type decides which methods callers can use without casting.
     */
    @NonNull
    public final MaterialButton confirmButton;
    @NonNull
    public final MaterialButton closeButton;
    @NonNull
    public final MaterialButton helpButton;
    @NonNull
    public final LinearLayout helpContainer;
    /**
     * backButton and nextButton are adjacent MaterialButton parameters, so their order in the
     * constructor call must match the declaration order.
     */
    @NonNull
    public final MaterialButton backButton;
    @NonNull
    public final MaterialButton nextButton;
    /**
     * okButton and neutralButton bring the Button-typed fields to four. Every other button field
     * needs a MaterialButton at its ID.
     */
    @NonNull
    public final Button okButton;
    @NonNull
    public final Button neutralButton;
    @NonNull
    public final TextView hintText;
    /**
     * firstRowContainer and secondRowContainer are two of the many LinearLayout fields. bind
     * verifies only that a LinearLayout exists at each ID, not how they are nested relative to one
     * another.
     */
    @NonNull
    public final LinearLayout firstRowContainer;
    @NonNull
    public final LinearLayout secondRowContainer;
    @NonNull
    public final EditText limitInput;
    @NonNull
    public final MaterialButton addButton;
    /**
     * emptyContainer is required like every other field. If the layout omits it, bind throws
     * instead of leaving the field null, which keeps the NonNull annotation true.
     */
    @NonNull
    public final LinearLayout emptyContainer;
    @NonNull
    public final MaterialButton removeButton;
    /**
     * unitSpinner, unitContainer and unitText are resolved consecutively. A failure on unitSpinner
     * leaves both later views unchecked.
     */
    @NonNull
    public final AppCompatSpinner unitSpinner;
    @NonNull
    public final LinearLayout unitContainer;
    @NonNull
    public final TextView unitText;
    @NonNull
    public final LinearLayout bottomContainer;
    @NonNull
    public final MaterialButtonToggleGroup modeToggleGroup;
    @NonNull
    public final MaterialButtonToggleGroup viewToggleGroup;
    @NonNull
    public final MaterialButtonToggleGroup sizeToggleGroup;
    @NonNull
    public final LinearLayout extraContainer;
    /**
     * rememberCheckBox and checkAll are the two CheckBox fields. They are stored independently,
     * and this class does not link their checked states.
     */
    @NonNull
    public final CheckBox rememberCheckBox;
    /**
     * Last field declared and last looked up. Adding a view means editing five places here in the
     * same relative position: the field, the constructor parameter, the assignment, the lookup in
     * bind and the argument in the constructor call.
     */
    @NonNull
    public final LinearLayout lastContainer;
    // ========================================================================================
    // CONSTRUCTEUR PRIVÉ
    // ========================================================================================

    private DialogSortBinding(
            @NonNull LinearLayout rootView,
            @NonNull CheckBox checkAll,
            @NonNull LinearLayout filterContainer,
            @NonNull RecyclerView filterList,
            @NonNull LinearLayout sortContainer,
            @NonNull Button cancelButton,
            @NonNull Button applyButton,
            @NonNull LinearLayout rangeContainer,
            @NonNull RecyclerView rangeList,
            @NonNull LinearLayout priceContainer,
            @NonNull LinearLayout dateContainer,
            @NonNull EditText searchInput,
            @NonNull DialogTitle dialogTitle,
            @NonNull RadioButton sortByNameRadio,
            @NonNull RadioButton sortByDateRadio,
            @NonNull RadioButton sortByPriceRadio,
            @NonNull RadioButton sortByRatingRadio,
            @NonNull LinearLayout optionsContainer,
            @NonNull MaterialButton tagButtonOne,
            @NonNull MaterialButton tagButtonTwo,
            @NonNull MaterialButton tagButtonThree,
            @NonNull MaterialButton tagButtonFour,
            @NonNull MaterialButton tagButtonFive,
            @NonNull MaterialButton tagButtonSix,
            @NonNull LinearLayout toggleContainer,
            @NonNull MaterialButtonToggleGroup primaryToggleGroup,
            @NonNull AppCompatSpinner categorySpinner,
            @NonNull ImageView iconView,
            @NonNull MaterialButton resetButton,
            @NonNull MaterialButtonToggleGroup secondaryToggleGroup,
            @NonNull MaterialButton moreButton,
            @NonNull MaterialButton lessButton,
            @NonNull LinearLayout footerContainer,
            @NonNull TextView summaryText,
            @NonNull MaterialButton confirmButton,
            @NonNull MaterialButton closeButton,
            @NonNull MaterialButton helpButton,
            @NonNull LinearLayout helpContainer,
            @NonNull MaterialButton backButton,
            @NonNull MaterialButton nextButton,
            @NonNull Button okButton,
            @NonNull Button neutralButton,
            @NonNull TextView hintText,
            @NonNull LinearLayout firstRowContainer,
            @NonNull LinearLayout secondRowContainer,
            @NonNull EditText limitInput,
            @NonNull MaterialButton addButton,
            @NonNull LinearLayout emptyContainer,
            @NonNull MaterialButton removeButton,
            @NonNull AppCompatSpinner unitSpinner,
            @NonNull LinearLayout unitContainer,
            @NonNull TextView unitText,
            @NonNull LinearLayout bottomContainer,
            @NonNull MaterialButtonToggleGroup modeToggleGroup,
            @NonNull MaterialButtonToggleGroup viewToggleGroup,
            @NonNull MaterialButtonToggleGroup sizeToggleGroup,
            @NonNull LinearLayout extraContainer,
            @NonNull CheckBox rememberCheckBox,
            @NonNull LinearLayout lastContainer
    ) {
        // Assignments only copy references. Every null check happens in bind beforehand, and since
        // the constructor is private, bind is the only path in this class that creates an
        // instance.
        this.rootView = rootView;
        this.checkAll = checkAll;
        this.filterContainer = filterContainer;
        this.filterList = filterList;
        this.sortContainer = sortContainer;
        this.cancelButton = cancelButton;
        this.applyButton = applyButton;
        this.rangeContainer = rangeContainer;
        this.rangeList = rangeList;
        this.priceContainer = priceContainer;
        this.dateContainer = dateContainer;
        this.searchInput = searchInput;
        this.dialogTitle = dialogTitle;
        this.sortByNameRadio = sortByNameRadio;
        this.sortByDateRadio = sortByDateRadio;
        this.sortByPriceRadio = sortByPriceRadio;
        this.sortByRatingRadio = sortByRatingRadio;
        this.optionsContainer = optionsContainer;
        this.tagButtonOne = tagButtonOne;
        this.tagButtonTwo = tagButtonTwo;
        this.tagButtonThree = tagButtonThree;
        this.tagButtonFour = tagButtonFour;
        this.tagButtonFive = tagButtonFive;
        this.tagButtonSix = tagButtonSix;
        this.toggleContainer = toggleContainer;
        this.primaryToggleGroup = primaryToggleGroup;
        this.categorySpinner = categorySpinner;
        this.iconView = iconView;
        this.resetButton = resetButton;
        this.secondaryToggleGroup = secondaryToggleGroup;
        this.moreButton = moreButton;
        this.lessButton = lessButton;
        this.footerContainer = footerContainer;
        this.summaryText = summaryText;
        this.confirmButton = confirmButton;
        this.closeButton = closeButton;
        this.helpButton = helpButton;
        this.helpContainer = helpContainer;
        this.backButton = backButton;
        this.nextButton = nextButton;
        this.okButton = okButton;
        this.neutralButton = neutralButton;
        this.hintText = hintText;
        this.firstRowContainer = firstRowContainer;
        this.secondRowContainer = secondRowContainer;
        this.limitInput = limitInput;
        this.addButton = addButton;
        this.emptyContainer = emptyContainer;
        this.removeButton = removeButton;
        this.unitSpinner = unitSpinner;
        this.unitContainer = unitContainer;
        this.unitText = unitText;
        this.bottomContainer = bottomContainer;
        this.modeToggleGroup = modeToggleGroup;
        this.viewToggleGroup = viewToggleGroup;
        this.sizeToggleGroup = sizeToggleGroup;
        this.extraContainer = extraContainer;
        this.rememberCheckBox = rememberCheckBox;
        this.lastContainer = lastContainer;
    }

    // ========================================================================================
    // BIND STATIQUE
    // ========================================================================================

    @NonNull
    public static DialogSortBinding bind(@NonNull View view) {
        // A single id variable is overwritten before each lookup, so the exception message names,
        // via Resources.getResourceName, the resource that was just searched for.
        int id;

        // --- checkAll ---
        id = IdRes.checkAllId;
        // Lookups run strictly in field order and stop at the first failure. Example: if
        // checkAllId resolves but filterContainerId does not, the second check throws with the
        // filter-container resource name and the remaining fifty-six lookups never run.
        CheckBox checkAll = (CheckBox) ViewFinder.findChildViewById(view, id);
        // The null check covers only absence. A view of the wrong class at this ID fails earlier,
        // in the cast on the previous line, with ClassCastException.
        if (checkAll == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- filterContainer ---
        id = IdRes.filterContainerId;
        LinearLayout filterContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (filterContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- filterList ---
        id = IdRes.filterListId;
        RecyclerView filterList = (RecyclerView) ViewFinder.findChildViewById(view, id);
        if (filterList == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- sortContainer ---
        id = IdRes.sortContainerId;
        LinearLayout sortContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (sortContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- cancelButton ---
        id = IdRes.cancelButtonId;
        Button cancelButton = (Button) ViewFinder.findChildViewById(view, id);
        if (cancelButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- applyButton ---
        id = IdRes.applyButtonId;
        Button applyButton = (Button) ViewFinder.findChildViewById(view, id);
        if (applyButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- rangeContainer ---
        id = IdRes.rangeContainerId;
        LinearLayout rangeContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (rangeContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- rangeList ---
        id = IdRes.rangeListId;
        RecyclerView rangeList = (RecyclerView) ViewFinder.findChildViewById(view, id);
        if (rangeList == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- priceContainer ---
        id = IdRes.priceContainerId;
        LinearLayout priceContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (priceContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- dateContainer ---
        id = IdRes.dateContainerId;
        LinearLayout dateContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (dateContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- searchInput ---
        id = IdRes.searchInputId;
        EditText searchInput = (EditText) ViewFinder.findChildViewById(view, id);
        if (searchInput == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- dialogTitle ---
        id = IdRes.dialogTitleId;
        // The cast targets the DialogTitle class directly, so a layout that declares any other
        // view class at dialogTitleId throws here rather than at the null check.
        DialogTitle dialogTitle = (DialogTitle) ViewFinder.findChildViewById(view, id);
        if (dialogTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- sortByNameRadio ---
        id = IdRes.sortByNameRadioId;
        RadioButton sortByNameRadio = (RadioButton) ViewFinder.findChildViewById(view, id);
        if (sortByNameRadio == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- sortByDateRadio ---
        id = IdRes.sortByDateRadioId;
        RadioButton sortByDateRadio = (RadioButton) ViewFinder.findChildViewById(view, id);
        if (sortByDateRadio == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- sortByPriceRadio ---
        id = IdRes.sortByPriceRadioId;
        RadioButton sortByPriceRadio = (RadioButton) ViewFinder.findChildViewById(view, id);
        if (sortByPriceRadio == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- sortByRatingRadio ---
        id = IdRes.sortByRatingRadioId;
        RadioButton sortByRatingRadio = (RadioButton) ViewFinder.findChildViewById(view, id);
        if (sortByRatingRadio == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- optionsContainer ---
        id = IdRes.optionsContainerId;
        LinearLayout optionsContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (optionsContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- tagButtonOne ---
        id = IdRes.tagButtonOneId;
        // tagButtonOne through tagButtonSix are resolved back to back. A missing tag button aborts
        // bind before toggleContainer and everything after it is looked up.
        MaterialButton tagButtonOne = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (tagButtonOne == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- tagButtonTwo ---
        id = IdRes.tagButtonTwoId;
        MaterialButton tagButtonTwo = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (tagButtonTwo == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- tagButtonThree ---
        id = IdRes.tagButtonThreeId;
        MaterialButton tagButtonThree = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (tagButtonThree == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- tagButtonFour ---
        id = IdRes.tagButtonFourId;
        MaterialButton tagButtonFour = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (tagButtonFour == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- tagButtonFive ---
        id = IdRes.tagButtonFiveId;
        MaterialButton tagButtonFive = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (tagButtonFive == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- tagButtonSix ---
        id = IdRes.tagButtonSixId;
        MaterialButton tagButtonSix = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (tagButtonSix == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- toggleContainer ---
        id = IdRes.toggleContainerId;
        LinearLayout toggleContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (toggleContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- primaryToggleGroup ---
        id = IdRes.primaryToggleGroupId;
        // bind reads no checked or selection state from the toggle group. Callers query the group
        // themselves when they need it.
        MaterialButtonToggleGroup primaryToggleGroup = (MaterialButtonToggleGroup) ViewFinder.findChildViewById(view, id);
        if (primaryToggleGroup == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- categorySpinner ---
        id = IdRes.categorySpinnerId;
        AppCompatSpinner categorySpinner = (AppCompatSpinner) ViewFinder.findChildViewById(view, id);
        if (categorySpinner == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- iconView ---
        id = IdRes.iconViewId;
        ImageView iconView = (ImageView) ViewFinder.findChildViewById(view, id);
        if (iconView == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- resetButton ---
        id = IdRes.resetButtonId;
        MaterialButton resetButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (resetButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- secondaryToggleGroup ---
        id = IdRes.secondaryToggleGroupId;
        MaterialButtonToggleGroup secondaryToggleGroup = (MaterialButtonToggleGroup) ViewFinder.findChildViewById(view, id);
        if (secondaryToggleGroup == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- moreButton ---
        id = IdRes.moreButtonId;
        MaterialButton moreButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (moreButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- lessButton ---
        id = IdRes.lessButtonId;
        MaterialButton lessButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (lessButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- footerContainer ---
        id = IdRes.footerContainerId;
        LinearLayout footerContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (footerContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- summaryText ---
        id = IdRes.summaryTextId;
        TextView summaryText = (TextView) ViewFinder.findChildViewById(view, id);
        if (summaryText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- confirmButton ---
        id = IdRes.confirmButtonId;
        MaterialButton confirmButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (confirmButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- closeButton ---
        id = IdRes.closeButtonId;
        MaterialButton closeButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (closeButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- helpButton ---
        id = IdRes.helpButtonId;
        MaterialButton helpButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (helpButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- helpContainer ---
        id = IdRes.helpContainerId;
        LinearLayout helpContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (helpContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- backButton ---
        id = IdRes.backButtonId;
        MaterialButton backButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (backButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- nextButton ---
        id = IdRes.nextButtonId;
        MaterialButton nextButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (nextButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- okButton ---
        id = IdRes.okButtonId;
        Button okButton = (Button) ViewFinder.findChildViewById(view, id);
        if (okButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- neutralButton ---
        id = IdRes.neutralButtonId;
        Button neutralButton = (Button) ViewFinder.findChildViewById(view, id);
        if (neutralButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- hintText ---
        id = IdRes.hintTextId;
        TextView hintText = (TextView) ViewFinder.findChildViewById(view, id);
        if (hintText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- firstRowContainer ---
        id = IdRes.firstRowContainerId;
        LinearLayout firstRowContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (firstRowContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- secondRowContainer ---
        id = IdRes.secondRowContainerId;
        LinearLayout secondRowContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (secondRowContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- limitInput ---
        id = IdRes.limitInputId;
        EditText limitInput = (EditText) ViewFinder.findChildViewById(view, id);
        if (limitInput == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- addButton ---
        id = IdRes.addButtonId;
        MaterialButton addButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (addButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- emptyContainer ---
        id = IdRes.emptyContainerId;
        LinearLayout emptyContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (emptyContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- removeButton ---
        id = IdRes.removeButtonId;
        MaterialButton removeButton = (MaterialButton) ViewFinder.findChildViewById(view, id);
        if (removeButton == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- unitSpinner ---
        id = IdRes.unitSpinnerId;
        AppCompatSpinner unitSpinner = (AppCompatSpinner) ViewFinder.findChildViewById(view, id);
        if (unitSpinner == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- unitContainer ---
        id = IdRes.unitContainerId;
        LinearLayout unitContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (unitContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- unitText ---
        id = IdRes.unitTextId;
        TextView unitText = (TextView) ViewFinder.findChildViewById(view, id);
        if (unitText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- bottomContainer ---
        id = IdRes.bottomContainerId;
        LinearLayout bottomContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (bottomContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- modeToggleGroup ---
        id = IdRes.modeToggleGroupId;
        MaterialButtonToggleGroup modeToggleGroup = (MaterialButtonToggleGroup) ViewFinder.findChildViewById(view, id);
        if (modeToggleGroup == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- viewToggleGroup ---
        id = IdRes.viewToggleGroupId;
        MaterialButtonToggleGroup viewToggleGroup = (MaterialButtonToggleGroup) ViewFinder.findChildViewById(view, id);
        if (viewToggleGroup == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- sizeToggleGroup ---
        id = IdRes.sizeToggleGroupId;
        MaterialButtonToggleGroup sizeToggleGroup = (MaterialButtonToggleGroup) ViewFinder.findChildViewById(view, id);
        if (sizeToggleGroup == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- extraContainer ---
        id = IdRes.extraContainerId;
        LinearLayout extraContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (extraContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- rememberCheckBox ---
        id = IdRes.rememberCheckBoxId;
        CheckBox rememberCheckBox = (CheckBox) ViewFinder.findChildViewById(view, id);
        if (rememberCheckBox == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- lastContainer ---
        id = IdRes.lastContainerId;
        // Final lookup. Reaching the constructor call below means all fifty-eight children were
        // found with the expected types.
        LinearLayout lastContainer = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (lastContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // Arguments are positional and must follow the constructor's parameter order exactly. Many
        // neighbours share a type, such as the six tag MaterialButtons or the mode, view and size
        // toggle groups, so a swap still compiles and binds the wrong view. The cast of view to
        // LinearLayout happens only here, after all child lookups have succeeded.
        return new DialogSortBinding(
                (LinearLayout) view,
                checkAll,
                filterContainer,
                filterList,
                sortContainer,
                cancelButton,
                applyButton,
                rangeContainer,
                rangeList,
                priceContainer,
                dateContainer,
                searchInput,
                dialogTitle,
                sortByNameRadio,
                sortByDateRadio,
                sortByPriceRadio,
                sortByRatingRadio,
                optionsContainer,
                tagButtonOne,
                tagButtonTwo,
                tagButtonThree,
                tagButtonFour,
                tagButtonFive,
                tagButtonSix,
                toggleContainer,
                primaryToggleGroup,
                categorySpinner,
                iconView,
                resetButton,
                secondaryToggleGroup,
                moreButton,
                lessButton,
                footerContainer,
                summaryText,
                confirmButton,
                closeButton,
                helpButton,
                helpContainer,
                backButton,
                nextButton,
                okButton,
                neutralButton,
                hintText,
                firstRowContainer,
                secondRowContainer,
                limitInput,
                addButton,
                emptyContainer,
                removeButton,
                unitSpinner,
                unitContainer,
                unitText,
                bottomContainer,
                modeToggleGroup,
                viewToggleGroup,
                sizeToggleGroup,
                extraContainer,
                rememberCheckBox,
                lastContainer
        );
    }

    // ========================================================================================
    // INFLATE (méthodes seulement)
    // ========================================================================================

    @NonNull
    public static DialogSortBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates without attaching, so the LayoutInflater returns the layout's own root rather
        // than root. When root is non-null it is still used to generate layout params for that
        // view. addView then attaches the view if requested, and throws NullPointerException when
        // attachToRoot is true and root is null.
        View view = inflater.inflate(LayoutRes.dialogSortLayoutId, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        // bind runs after any attachment, so when attachToRoot is true a missing child throws only
        // after the view has already been added to root.
        return bind(view);
    }

    /**
     * Shortcut for a detached tree with no parent. With a null root the inflated root gets no
     * parent-derived layout params, and the caller must place getRoot() into a hierarchy itself.
     */
    @NonNull
    public static DialogSortBinding inflateDefault(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Returns the same LinearLayout instance every time. It is the view passed to bind, not a
     * parent it may have been attached to.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
