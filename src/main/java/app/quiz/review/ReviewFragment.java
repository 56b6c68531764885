/*
 * Shows quiz results: a pie chart of correct against wrong answers, a headline rating, and a list
 * with one row per question item. Items come in as parcelable arguments; onCreateView inflates the
 * binding, then updateStats fills the chart and setupList attaches a ReviewAdapter, an order
 * needed because both use the binding. A checkbox reloads the adapter with only the wrongly
 * answered items. With hideWrongUnanswered set, words not answered correctly are masked and their
 * rows cannot be tapped; other row taps send the word id to the hosting BaseScreen.
 */
package app.quiz.review;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.training.QuestionItem;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.binding.ChartBinding;
import app.dictionary.BaseScreen;
import app.dictionary.DictItem;
import app.resources.AttrIds;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import graphics.DrawableLoader;

/**
 * Fragment shows results per word after quiz is done
 */
public class ReviewFragment extends Fragment implements View.OnClickListener {

    AppDatabaseHelper db;

    /**
     * QuestionItem list from the arguments; filtering builds new lists and leaves this one
     * unchanged.
     */
    ArrayList items;

    int current;

    ReviewAdapter adapter;

    ChartBinding binding;

    /**
     * When true, rows not answered correctly show asterisks and ignore taps.
     */
    boolean hideWrongUnanswered = false;

    public ReviewFragment() {
        // Required empty public constructor
    }

    public static ReviewFragment newInstance(ArrayList items, int current, boolean hideWrongUnanswered) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("question_items", items);
        args.putInt("current_index", current);
        args.putBoolean("hide_wrong_unanswered_words", hideWrongUnanswered);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assumes the host activity is a BaseScreen.
     */
    private void onItemSelected(int id) {
        if (getActivity() != null) {
            ((BaseScreen) getActivity()).onIndexSelected(id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (getArguments() != null) {
            items = getArguments().getParcelableArrayList("question_items");
            current = getArguments().getInt("current_index");
            hideWrongUnanswered = getArguments().getBoolean("hide_wrong_unanswered_words", false);
        }

        db = AppDatabaseHelper.getInstance(getContext(), null);

        super.onCreate(savedInstanceState);
    }

    class ReviewAdapter extends RecyclerView.Adapter {

        /**
         * Private copy of the rows, replaced as a whole by updateItems when the filter changes.
         */
        private final List mItems = new ArrayList();
        private final Context context;
        private final AppDatabaseHelper db;
        private final boolean showCategory;
        private final boolean showLanguage;

        /**
         * Colours are resolved once here so each bind only reuses them.
         */
        private final int correctcolor;
        private final int wrongcolor;

        private results.FinishedFragment.ReviewRowCallbacks.ReviewRowClickListener listener;


        public ReviewAdapter(Context context, List items) {

            this.context = context;
            mItems.addAll(items);

            db = AppDatabaseHelper.getInstance(context, null);

            showCategory = AppUtils.isCategoryModeEnabled(context);
            showLanguage = AppUtils.isTwoLanguageSupported(context);

            correctcolor = ContextCompat.getColor(context, ColorIds.correctColor);
            wrongcolor = ContextCompat.getColor(context, ColorIds.wrongColor);

        }

        public void setListener(results.FinishedFragment.ReviewRowCallbacks.ReviewRowClickListener listener) {
            this.listener = listener;
        }

        public void updateItems(List temp) {
            this.mItems.clear();
            this.mItems.addAll(temp);
            this.notifyDataSetChanged();

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            results.FinishedFragment.ReviewRowHolder classHolder = ((results.FinishedFragment.ReviewRowHolder) holder);

            QuestionItem item = (QuestionItem) mItems.get(position);

            // Each bind looks the word up in the database by the item's id to get its title,
            // category and language.
            DictItem w = db.getItemDetails(item.getId(), false, false);

            // Index labels are 1-based: position 0 shows "1".
            classHolder.indexText.setText(position + 1 + "");

            if (hideWrongUnanswered && !(item.isAnswered() && item.isCorrectAnswered())) {
                classHolder.wordText.setText(maskWord(w.title));
            } else classHolder.wordText.setText(w.title);

            if (showCategory && w.categoryItem != null) {
                classHolder.extraText.setText(w.categoryItem.title);
                classHolder.container.setVisibility(View.VISIBLE);
            } else {
                classHolder.container.setVisibility(View.GONE);
            }

            if (showLanguage) {
                // Language 0 gets the first language's flag; any other value gets the second's.
                classHolder.typeIcon.setImageDrawable(w.lang == 0 ? DrawableLoader.load(context, AppUtils.getFirstLanguageCountryCode(context)) : DrawableLoader.load(context, AppUtils.getSecondLanguageCountryCode(context)));
                classHolder.typeIcon.setVisibility(View.VISIBLE);
            } else {
                classHolder.typeIcon.setVisibility(View.GONE);
            }

            // Answered rows get a tick or cross tinted with the correct or wrong colour;
            // unanswered rows get a grey icon.
            if (item.isAnswered()) {
                classHolder.statusIcon.setImageResource(item.isCorrectAnswered() ? ColorRes.correctIcon : ColorRes.wrongIcon);
                classHolder.statusIcon.setImageTintList(ColorStateList.valueOf( item.isCorrectAnswered()? correctcolor : wrongcolor));
            } else {
                classHolder.statusIcon.setImageResource(ColorRes.unansweredIcon);
                classHolder.statusIcon.setImageTintList(ColorStateList.valueOf( Color.GRAY));
            }

            if (hideWrongUnanswered && !(item.isAnswered() && item.isCorrectAnswered())) {
                // Clearing the listener matters because holders are recycled and could still hold
                // a click handler from an earlier row.
                classHolder.itemView.setOnClickListener(null);
            } else {

                classHolder.itemView.setOnClickListener(v -> onRowClick(w, v));
            }

        }

        /**
         * Returns one asterisk per char, so "apple" becomes "*****".
         */
        public String maskWord(String word) {
            StringBuilder r = new StringBuilder();
            for (int i = 0; i < word.length(); i++)
            {
                r.append("*");
            }
            return r.toString();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.reviewRow, parent, false);

            return new results.FinishedFragment.ReviewRowHolder(v);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        private void onRowClick(DictItem word, View v) {

            if (listener != null) {
                listener.onItemSelected(word.id);
            }
        }
    }


    /**
     * When the flag is on, only items answered and answered wrong are kept; unanswered items are
     * dropped as well as correct ones.
     */
    private void filterItems(boolean show_only_wrong_answered) {

        final List temp = new ArrayList();

        final ArrayList source = new ArrayList(items);

        for (int i = 0; i < source.size(); i++) {
            final QuestionItem item = (QuestionItem) source.get(i);

            if (show_only_wrong_answered) {
                if (item.isAnswered() && !item.isCorrectAnswered()) {
                    temp.add(item);
                }

            } else {
                temp.add(item);
            }
        }

        adapter.updateItems(temp);
    }


    @Override
    public void onClick(View view) {

    }

    /**
     * Counts answered items as the total and correctly answered items as correct, sets the rating
     * text, then fills the pie chart.
     */
    private void updateStats() {

        if (items == null) return;

        int total = 0;
        int correct = 0;

        ArrayList list = new ArrayList();
        for (QuestionItem item : (ArrayList<QuestionItem>) items) {

            if (item.isAnswered()) total++;
            if (item.isCorrectAnswered()) correct++;

        }

        // Float division: with total 0 this gives NaN or infinity instead of throwing; the rating
        // is still set, and the chart is hidden just below.
        float percentf = ((float) correct / total);

        // Thresholds from the top: at least 0.96 excellent, 0.86 very good, 0.76 good, 0.46
        // average, else poor; 7 correct of 8 answered gives 0.875, which is very good.
        String msg = percentf >= 0.96f ? getString(StringIds.resultTitle) + "<br>" + getString(StringIds.resultExcellent) : percentf >= 0.86f ? getString(StringIds.resultTitle) + "<br>" + getString(StringIds.resultVeryGood) : percentf >= 0.76f ? getString(StringIds.resultTitle) + "<br>" + getString(StringIds.resultGood) : percentf >= 0.46 ? getString(StringIds.resultTitle) + "<br>" + getString(StringIds.resultAverage) : getString(StringIds.resultTitle) + "<br>" + getString(StringIds.resultPoor);

        binding.emptyText.setText(Html.fromHtml(msg));

        if (total == 0) {
            binding.chart.setVisibility(View.GONE);
            return;
        }

        // "#.##" keeps up to two decimals and drops trailing zeros: 0.875 shows as "87.5%" and 0.5
        // as "50%".
        DecimalFormat df = new DecimalFormat("#.##");
        String pp = df.format(percentf * 100);

        binding.chart.setCenterText(Html.fromHtml(pp + "%"));

        // Two slices: correct answers and the rest of the answered total.
        list.add(new PieEntry(correct, getString(StringIds.correctLabel), 0));
        list.add(new PieEntry(total - correct, getString(StringIds.wrongLabel), 1));

        PieDataSet dataset = new PieDataSet(list, "");

        dataset.setDrawIcons(false);
        dataset.setSliceSpace(3f);
        dataset.setIconsOffset(new MPPointF(0, 40));
        dataset.setSelectionShift(5f);

        ArrayList colors = new ArrayList();
        colors.add(ContextCompat.getColor(getContext(), ColorIds.correctColor));
        colors.add(ContextCompat.getColor(getContext(), ColorIds.wrongColor));
        colors.add(Helper.getThemeAttributeData(getContext(), AttrIds.chartColor));

        dataset.setColors(colors);

        PieData data = new PieData(dataset);
        // Slice values are counts, so they are shown without decimals.
        data.setValueFormatter(new DefaultValueFormatter(0));
        data.setValueTextSize(15f);
        data.setValueTextColor(Color.WHITE);
        binding.chart.setDrawEntryLabels(false);

        binding.chart.setCenterTextSize(16);
        binding.chart.setData(data);
        binding.chart.getDescription().setEnabled(false);
        binding.chart.invalidate();

        binding.chart.animateXY(2000, 2000);
    }


    /**
     * Needs the binding inflated first; row taps go to onItemSelected.
     */
    private void setupList() {
        adapter = new ReviewAdapter(getContext(), items);
        adapter.setListener(this::onItemSelected);
        binding.list.setAdapter(adapter);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // The binding must exist before updateStats and setupList run below, since both write to
        // its views.
        binding = ChartBinding.inflate(inflater, container, false);

        inflater.inflate(LayoutRes.reviewScreen, null);

        binding.list.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        binding.list.setLayoutManager(mLayoutManager);


        binding.checkBox.setOnCheckedChangeListener((compoundButton, b) -> onFilterToggled(compoundButton, b));

        updateStats();
        setupList();


        return binding.getRoot();
    }

    private void onFilterToggled(CompoundButton compoundButton, boolean b) {
        filterItems(b);
    }
}
