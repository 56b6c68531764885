/*
 * Presents one multiple-choice question. onCreate loads the question item and asks the database
 * for four other items as distractors. onCreateView blanks out the answer word in the question
 * text and builds a list of choices with the correct one at a random position. ChoiceAdapter
 * passes taps back through ChoiceClickListener. The answered flag is the shared state: the adapter
 * reads it to choose between the entry animation and the result colours, selectChoice sets it on
 * the first tap and reports to the parent QuizFragment, and onSaveInstanceState keeps it when the
 * fragment is recreated.
 */
package app.quiz.review;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.dictionary.DictItem;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import quiz.QuizFragment;

/**
 * Shows a single quiz question together with its answer choices.
 */

public class QuizQuestionFragment extends Fragment implements View.OnClickListener {
    TextView q;
    RecyclerView choiceList;

    private AppDatabaseHelper db;
    /**
     * Choice objects shown in the list; the adapter keeps this same list, so the positions it
     * reports index straight into it.
     */
    private List items;
    /**
     * Raw DictItem distractors from the database; onCreateView turns them into Choice entries.
     */
    private List dummyitems;
    private DictItem question;
    /**
     * Once true, taps move on to the next question instead of grading, and rows are drawn with
     * result colours instead of sliding in.
     */
    private boolean answered = false;

    private int id;


    public QuizQuestionFragment() {
        // Required empty public constructor
    }


    /**
     * Only the id goes into the arguments, so the "answered" argument read in onCreate is absent
     * and defaults to false.
     */
    public static QuizQuestionFragment newInstance(int id) {
        QuizQuestionFragment fragment = new QuizQuestionFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // "answered" is read from the arguments and then from the saved state, when present;
        // without either it stays false.
        if (getArguments() != null) {
            id = getArguments().getInt("id");
            answered = getArguments().getBoolean("answered");
        }
        if (savedInstanceState != null) {
            answered = savedInstanceState.getBoolean("answered", answered);
        }

        db = AppDatabaseHelper.getInstance(getContext(), null);

        // The question may be null; onCreateView then hides the question text and attaches no
        // adapter.
        question = db.getItemDetails(id, false, false);
        // Four distractors are fetched; with two-language support they are limited to the
        // question's language, otherwise -1 is passed. question.lang is read only when the
        // question was found.
        dummyitems = db.getItemList(4, AppUtils.isTwoLanguageSupported(getContext()) && question != null ? question.lang : -1, null);

        if (question != null) {
            // The description is replaced by the body text read for the item, which is what
            // onCreateView shows and masks.
            question.description = question.readBody(getContext());
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onClick(View view) {

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View root;

        if (AppUtils.getScreenRotation(getContext()) == 1) {

            root = inflater.inflate(LayoutRes.quizQuestionLandscape, null);
        } else {
            root = inflater.inflate(LayoutRes.quizQuestionPortrait, null);
        }


        q = root.findViewById(IdRes.questionText);
        choiceList = root.findViewById(IdRes.choiceList);

        choiceList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        if (question != null) {

            String qq = "" + question.description;

            // With category mode on, the category title is put in front of the text in italics,
            // separated by two line breaks.
            if (AppUtils.isCategoryModeEnabled(getContext()) && question.categoryItem != null) {
                qq = "<i>" + question.categoryItem.title + "</i><br><br>" + qq;
            }

            try {
                qq.indexOf("\u0301");
                // Splits the HTML text into words, first turning "a href" and "font color" into
                // single tokens so those tags are not broken at their inner space; line breaks,
                // tabs, em spaces and <br> all act as separators.
                String[] tokens = qq.replace("\t", " ").replace("\n\r", " ").replace("\n", " ").replace("<br>", " ").replace("\u2003", " ").replace("a href", "a_href").replace("font color", "font_color").replace("  ", " ").split(" ");
                List<String> ll = new ArrayList<>();
                for (String token : tokens) {
                    String word = token.replace("a_href", "a href").replace("font_color", "font color");
                    // Each word is stripped of markup and of the U+0301 combining mark and then
                    // compared with the title, ignoring case, so an accented or bold form of the
                    // answer still matches.
                    String w = Html.fromHtml(word).toString().replace("\u0301", "");
                    if (w.toLowerCase(Locale.ENGLISH).equals(question.title.toLowerCase(Locale.ENGLISH))) {
                        ll.add(word);
                    }
                }

                // Every matching raw token, tags included, is replaced throughout the text by
                // three red dots; for example "<b>Apple</b>" with title "apple" becomes the dot
                // mask.
                for (String string : ll) {
                    qq = qq.replace(string, "<font color='red'>" + "\u25CF\u25CF\u25CF" + "</font>");
                }

                // Removes bracketed notes with a non-greedy match, so "cat [noun] runs" becomes
                // "cat  runs". Any exception in this block is swallowed and keeps whatever qq held
                // at that point.
                qq = qq.replaceAll("\\[.*?\\]", "");

            } catch (Exception e) {
            }

            // A second, case-sensitive replacement of the plain title, applied only to titles
            // longer than four characters.
            if (question.title.length() > 4) {
                qq = qq.replace(question.title, "<font color='red'>" + "\u25CF\u25CF\u25CF" + "</font>");
            }

            q.setText(Html.fromHtml(qq));

            items = new ArrayList<Choice>();


            if (dummyitems != null && dummyitems.size() > 0) {
                for (int i = 0; i < dummyitems.size(); i++) {
                    items.add(new Choice(((DictItem) dummyitems.get(i)).id, ((DictItem) dummyitems.get(i)).title));
                }
            }


            // nextInt(size + 1) gives 0..size inclusive; with four distractors the correct answer
            // can land at any of the five slots, including the end.
            int rand_int = new Random().nextInt((items.size() - 0) + 1) + 0;

            // In Espresso runs the correct answer goes to index 3 so tests can find it; this needs
            // at least three distractors in the list.
            if (AppUtils.isEspressoTest()) {
                Choice c = new Choice(question.id, question.title, true);
                items.add(3, c);
            } else {
                Choice c = new Choice(question.id, question.title, true);
                items.add(rand_int, c);
            }

            ChoiceAdapter adapter = new ChoiceAdapter(items, getContext(), new ChoiceClickListener() {
                @Override
                public void OnChoiceClick(int c) {
                    selectChoice(c);
                }

                @Override
                public boolean getAnswered() {
                    return answered;
                }

                @Override
                public boolean getTTSEnabled() {

                    // Speaking is offered only when an activity is attached, TTS is supported, and
                    // the question's language (0 for the first, 1 for the second) has TTS support.
                    if (!(getActivity() != null && AppUtils.isTtsSupported(getActivity()))) {
                        return false;
                    }

                    if ((question.lang == 0 && AppUtils.isTtsFirstLangSupported(getActivity())) || (question.lang == 1 && AppUtils.isTtsSecondLangSupported(getActivity())))
                        return true;
                    else
                        return false;


                }

                @Override
                public void OnDetailClick(int pos) {
                    openWordDetail(pos);
                }
            });
            choiceList.setAdapter(adapter);

        } else {
            q.setVisibility(View.GONE);
        }


        return root;
    }

    /**
     * Speaks the choice text at pos in the question's language through the parent QuizFragment;
     * positions outside the list are ignored.
     */
    private void openWordDetail(int pos) {

        if (items != null && items.size() > 0 && pos > -1 && pos < items.size()) {
            if (getParentFragment() != null)
                ((QuizFragment) getParentFragment()).speak(((Choice) items.get(pos)).text, question.lang);
        }
    }

    /**
     * The first call grades the choice and later calls advance the quiz, but only when the parent
     * does not move on by itself.
     */
    private void selectChoice(int pos) {

        if (answered) {
            if (getParentFragment() != null && !((QuizFragment) getParentFragment()).isAutoNext()) {
                ((QuizFragment) getParentFragment()).goToNextQuestion();
            }

            return;
        } else {
            // Set before the range check, so even a position outside the list locks the question.
            answered = true;

            if (items != null && items.size() > 0 && pos > -1 && pos < items.size()) {

                Choice selected = (Choice) items.get(pos);

                if (getParentFragment() != null) ((QuizFragment) getParentFragment()).answerCurrent(selected.correct);

            }

            // The hint toast appears once per install; markQuizHintShown stops it on later
            // questions.
            if ((getParentFragment() != null && !((QuizFragment) getParentFragment()).isAutoNext()) && !AppUtils.isQuizHintShown(getContext())) {
                Toast.makeText(getContext(), getString(StringIds.quizHint), Toast.LENGTH_LONG).show();
                AppUtils.markQuizHintShown(getContext());
            }
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate, so a rotated or recreated fragment keeps showing the graded state.
        outState.putBoolean("answered", answered);
    }


    /**
     * One answer row: the item id, its HTML text, whether it is the right answer, and whether the
     * user tapped it.
     */
    public static class Choice {
        int wordid;
        String text;
        boolean correct;
        boolean chosen;

        public Choice(int wordid, String text) {
            this.wordid = wordid;
            this.text = text;
            this.correct = false;
            this.chosen = false;
        }


        public Choice(int wordid, String text, boolean correct) {
            this.wordid = wordid;
            this.text = text;
            this.correct = correct;
            this.chosen = false;
        }

    }


    /**
     * Draws the choice rows and sends taps to the listener; the listener's answered flag decides
     * between the animated entry and the result colours.
     */
    static class ChoiceAdapter extends RecyclerView.Adapter {

        List items;
        Context context;
        ChoiceClickListener listener;

        String[] alphaList;

        public ChoiceAdapter(List items, Context context, ChoiceClickListener listener) {
            this.items = items;
            this.context = context;

            // Letters used as row labels by position; this list needs at least as many entries as
            // there are choices.
            this.alphaList = AppUtils.getAlphaList(context);
            this.listener = listener;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            final Choice item = (Choice) items.get(position);

            ChoiceViewHolder hold = ((ChoiceViewHolder) holder);

            hold.setWordText(Html.fromHtml(item.text));
            hold.letterText.setText(alphaList[position]);

            hold.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read before OnChoiceClick, which sets answered to true, so the full redraw
                    // below runs only on the first tap and switches every row to result colours.
                    boolean answered = listener.getAnswered();

                    if (listener != null) {
                        listener.OnChoiceClick(holder.getAdapterPosition());
                    }
                    // Marks the tapped row so a wrong pick is painted red after the redraw.
                    item.chosen = true;

                    if (!answered)
                        notifyDataSetChanged();
                }
            });


            // The speak button shows only when the listener reports TTS as available.
            hold.ib.setVisibility(listener != null && listener.getTTSEnabled() ? View.VISIBLE : View.GONE);
            hold.ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnDetailClick(holder.getAdapterPosition());
                    }
                }
            });


            if (!listener.getAnswered()) { //answering is on-going

                // Slide in from the right

                ObjectAnimator slide = ObjectAnimator.ofFloat(hold.itemView, "translationX", 500f, 0f);
                // Rows enter one after another: row 0 starts after 100 ms, row 3 after 400 ms,
                // each sliding 500 px over 200 ms.
                slide.setStartDelay(100 * position + 100);
                slide.setDuration(200);
                slide.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Rows start invisible (see onCreateViewHolder) and appear only when their
                        // slide begins, so waiting rows do not flash in place.
                        hold.itemView.setVisibility(View.VISIBLE);
                    }
                });
                slide.start();


            } else {
                hold.itemView.setVisibility(View.VISIBLE);
                // The correct row is always shown green and blinks; a wrongly chosen row is shown
                // red; other rows keep their default look.
                if (item.correct) {
                    hold.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.holo_green_light));
                    Animation anim = new AlphaAnimation(0.5f, 1.0f);
                    anim.setDuration(50); //You can manage the blinking time with this parameter
                    anim.setStartOffset(50);
                    anim.setRepeatMode(Animation.REVERSE);
                    // A repeat count of 2 with REVERSE plays the fade three times: 0.5→1, 1→0.5,
                    // 0.5→1, each lasting 50 ms.
                    anim.setRepeatCount(2);
                    hold.itemView.startAnimation(anim);
                } else if (item.chosen) {
                    hold.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.holo_red_light));
                }

            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(LayoutRes.choiceRow, parent, false);

            // Hidden until the entry animation starts or the answered branch makes the row
            // visible.
            itemView.setVisibility(View.INVISIBLE);


            return new ChoiceViewHolder(itemView);
        }

    }


    /**
     * Keeps the letter label, the word text and the speak button of one row.
     */
    private static class ChoiceViewHolder extends RecyclerView.ViewHolder {

        public TextView letterText;
        private TextView wordText;
        public View ib;

        public ChoiceViewHolder(View v) {
            super(v);

            letterText = v.findViewById(IdRes.choiceLetter);
            wordText = v.findViewById(IdRes.choiceWord);
            ib = v.findViewById(IdRes.choiceSpeak);

        }

        public void setWordText(Spanned word) {
            wordText.setText(word);
        }

    }


    /**
     * Callbacks from ChoiceAdapter to the fragment: tap and speak events by adapter position, plus
     * queries for answered state and TTS availability.
     */
    interface ChoiceClickListener {
        void OnChoiceClick(int pos);

        boolean getAnswered();

        boolean getTTSEnabled();

        void OnDetailClick(int pos);
    }

}
