/*
 * Shows one face of a flashcard for a dictionary item chosen by id. onCreate reads the id, the
 * side to show and the auto-speak flag from the arguments, with saved state overriding the flag.
 * It then loads the entry and builds its description from either a gunzipped or a plain body,
 * passed through TextFormatter. onCreateView shows either the title or the description, sets
 * whether the speak button is visible, and speaks the title at most once. All speech and flipping
 * go through the parent, which must be a TrainingFragment.
 */
package app.training;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dictionary.DictItem;
import app.resources.IdRes;
import app.resources.LayoutRes;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import format.TextFormatter;

public class CardFragment extends Fragment implements View.OnClickListener{
    /**
     * Item id from the "id" argument; it stays 0 when there are no arguments.
     */
    private int itemId;
    /**
     * True shows secondaryText with the description; false shows primaryText with the title.
     */
    private boolean showBack;
    private AppDatabaseHelper dictionary;
    private DictItem entry;
    /**
     * Cleared after the title is spoken and saved in onSaveInstanceState, so a recreated view does
     * not speak the same title again.
     */
    private boolean listenTitle = true;
    TextView primaryText;
    TextView secondaryText;
    View previousButton;
    View nextButton;
    View speakButton;


    public CardFragment() {
        // Required empty public constructor
    }

    /**
     * Speaks whichever text view is visible. The front uses entry.lang, and the back uses the
     * other language. For example, entry.lang 0 on the back gives 1, and any non-zero lang on the
     * back gives 0.
     */
    private void speakCurrentText() {
        if (entry == null) return;

        TextView textView = primaryText.getVisibility() == View.VISIBLE ? primaryText : secondaryText;
        String textToSpeak = textView.getText().toString();
        int lang = primaryText.getVisibility() == View.VISIBLE ? entry.lang
                : (entry.lang == 0 ? 1 : 0);
        // The cast throws ClassCastException if the parent is not a TrainingFragment.
        if(getParentFragment() != null){
            ((TrainingFragment) getParentFragment()).speakText(textToSpeak, lang);
        }

    }

    /**
     * Stops any speech that is playing before the checks. Every view creation therefore cuts off
     * the previous card's audio, even when this card will not speak.
     */
    private void speakTitleOnce() {
        if(getParentFragment() == null) return;
        ((TrainingFragment)getParentFragment()).stopSpeechIfPlaying();
        if (entry == null || !listenTitle || primaryText.getVisibility() != View.VISIBLE) return;
        ((TrainingFragment)getParentFragment()).speakText(primaryText.getText().toString(), entry.lang);
        // Speaking happens only while the front is visible and the flag is still set; clearing the
        // flag makes this a one-time action.
        listenTitle  = false;

    }

    /**
     * The argument keys must match the ones onCreate reads.
     */
    public static CardFragment newInstance(int id, boolean showBack, boolean listenTitle) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putBoolean("show_back", showBack);
        args.putBoolean("listen_title", listenTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Both previous and next only ask the parent to flip the current card; neither one moves
        // to another card.
        if(v.getId() == previousButton.getId() || v.getId() == nextButton.getId()){
           if(getParentFragment() != null){
               ((TrainingFragment) getParentFragment()).flipCard();
           }
        }else if(v.getId() == speakButton.getId()){
            speakCurrentText();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the arguments before the database lookup, because itemId selects the entry.
        if (getArguments() != null) {
            itemId = getArguments().getInt("id");
            showBack = getArguments().getBoolean("show_back");
            listenTitle = getArguments().getBoolean("listen_title", true);
        }
        // A saved flag wins over the argument, so a title already spoken stays silent after
        // recreation.
        if (savedInstanceState != null) {
            listenTitle = savedInstanceState.getBoolean("listen_title", listenTitle);
        }

        dictionary = AppDatabaseHelper.getInstance(getContext(), null);
        // entry may be null; onCreateView then shows "Item not found." in place of the card.
        entry = dictionary.getItemDetails(itemId, false, false);

        if (entry != null) {
            String desc = "";

            // The body is decompressed only for items that are neither edited nor added, and only
            // when compression is supported. If decompression throws, desc stays empty and the
            // exception is recorded.
            if (AppUtils.isCompressorSupported(getActivity()) && !entry.isEdited && !entry.isAdded) {
                try {
                    desc = Helper.decompressGzip(entry.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // new String(byte[]) decodes the body with the platform default charset.
                desc = new String(entry.body);
            }

            TextFormatter textFormatter = new TextFormatter(getActivity());
            String description = desc;
            // A blank body skips formatting, so the description stays as the raw empty or
            // whitespace text.
            if (!desc.trim().isEmpty()) {
                description = textFormatter.format(entry.title, desc);
            }
            entry.description = description;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_ attributes from XML are not
        // applied.
        View root =  inflater.inflate(LayoutRes.flashcard_card, null);
        primaryText = root.findViewById(IdRes.front_title);
        secondaryText = root.findViewById( IdRes.back_description );
        previousButton = root.findViewById(IdRes.action_previous);
        nextButton = root.findViewById(IdRes.action_next);
        speakButton = root.findViewById(IdRes.action_speak);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        speakButton.setOnClickListener(this);

        if (entry != null) {
            // Exactly one of the two text views is visible, and speakCurrentText relies on this to
            // pick the text and language.
            primaryText.setVisibility(showBack ? View.GONE : View.VISIBLE);
            secondaryText.setVisibility(showBack ? View.VISIBLE : View.GONE);


            if (showBack) {
                String categoryItem = "";
                // With category mode on, the category title is prepended in italics, followed by
                // two line breaks.
                if(AppUtils.isCategoryModeEnabled(getContext()) && entry.categoryItem != null) {
                    categoryItem = "<i>" + entry.categoryItem.title + "</i><br><br>";
                }
                String desc = categoryItem + entry.description;
                secondaryText.setText(Html.fromHtml(desc));
                // On the back, the button depends only on second-language TTS support, whatever
                // entry.lang is.
                speakButton.setVisibility(AppUtils.isTtsSecondLangSupported(getActivity()) ? View.VISIBLE : View.GONE);
            } else {
                primaryText.setText(Html.fromHtml(entry.title));
                // On the front with two languages, entry.lang 0 follows first-language support and
                // any other value follows second-language support. With one language,
                // first-language support decides.
                if(AppUtils.isTwoLanguageSupported(getActivity())){
                    if(entry.lang == 0){
                        speakButton.setVisibility(AppUtils.isTtsFirstLangSupported(getActivity()) ? View.VISIBLE : View.GONE);
                    }else {
                        speakButton.setVisibility(AppUtils.isTtsSecondLangSupported(getActivity()) ? View.VISIBLE : View.GONE);
                    }
                }else{
                    speakButton.setVisibility(AppUtils.isTtsFirstLangSupported(getActivity()) ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            // The speak button is left unchanged here. speakTitleOnce will stop any speech and
            // then return, because entry is null.
            primaryText.setVisibility(View.VISIBLE);
            secondaryText.setVisibility(View.GONE);
            primaryText.setText("Item not found.");
        }
        // Runs on every view creation, so each new card stops the previous speech.
        speakTitleOnce();
        return root;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("listen_title", listenTitle);
    }

}
