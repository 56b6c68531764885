/*
 * Shows the result screen for a flashcard session: a pie chart of correct versus wrong answers, a
 * graded summary line, and a list of every card. onCreate must read the items from the arguments
 * before onCreateView runs, because renderStats and setupRecycler both use them. The adapter must
 * exist before the filter checkbox fires, because applyFilter writes into it. The adapter keeps
 * its own copy of the list, so filtering only changes the displayed rows and never the fragment's
 * items. Tapping a row passes the item's id through the adapter listener to the hosting BaseScreen
 * activity.
 */
package results;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.screen.training.flashcard.FlashcardItem;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.dictionary.BaseScreen;
import app.dictionary.DictItem;
import graphics.DrawableLoader;
import app.resources.AttrIds;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import app.training.TrainingFragment;




public class FinishedFragment extends Fragment implements View.OnClickListener {

    AppDatabaseHelper database;


    /**
     * Flashcard items parcelled in by newInstance; null when the fragment was created without
     * arguments.
     */
    ArrayList items;
    int currentIndex;

    PieChart pieChart;
    TextView summaryView;

    RecyclerView recyclerView;
    ReviewRowCallbacks adapter;


    /**
     * Only answered cards are counted; unanswered ones are left out of both the attempt and wrong
     * totals. For example, 10 answered cards with 2 not known give 8 correct and a percentage of
     * 0.8. That is the good grade, because it is below 0.86 but at least 0.76, and the center text
     * reads 80%.
     */
    private void renderStats() {
        // With no items there is nothing to chart, so the chart and summary are left as inflated.
        if (this.items == null) {
            return;
        }
        ArrayList entries = new ArrayList();
        int attemptCount = 0;
        int wrongCount = 0;

        for (int i = 0; i < this.items.size(); i++) {
            FlashcardItem flashcardItem = (FlashcardItem) this.items.get(i);
            if (flashcardItem.isAnswered()) {
                if (!flashcardItem.isKnown()) {
                    wrongCount++;
                }
                attemptCount++;
            }
        }
        int numberOfCorrectAns = attemptCount - wrongCount;
        float percentage = (float) numberOfCorrectAns / (float) attemptCount;
        // The title and the grade are joined with an HTML line break, which Html.fromHtml turns
        // into two lines.
        String str = getString(StringIds.resultTitle) + "<br>";
        // Thresholds are checked from highest to lowest, so the first one met picks the grade.
        if (percentage >= 0.96f) {
            str = str + getString(StringIds.resultExcellent);
        } else if (percentage >= 0.86f) {
            str = str + getString(StringIds.resultVeryGood);
        } else if (percentage >= 0.76f) {
            str = str + getString(StringIds.resultGood);
        } else if (percentage >= 0.46d) {
            str = str + getString(StringIds.resultFair);
        } else {
            str = str + getString(StringIds.resultPoor);
        }
        this.summaryView.setText(Html.fromHtml(str));
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so two thirds
        // shows as 66.67 and a half shows as 50.
        String format = new DecimalFormat("#.##").format((double) (100.0f * percentage));
        this.pieChart.setCenterText(Html.fromHtml(format + "%"));
        // Slice order matters: the first color below goes to the correct slice and the second to
        // the wrong slice.
        entries.add(new PieEntry((float) numberOfCorrectAns, getString(StringIds.correctLabel), 0));
        entries.add(new PieEntry((float) wrongCount, getString(StringIds.wrongLabel), 1));
        PieDataSet pieDataSet = new PieDataSet(entries, "");
        pieDataSet.setDrawIcons(false);
        pieDataSet.setSliceSpace(3.0f);
        pieDataSet.setIconsOffset(new MPPointF(0.0f, 40.0f));
        pieDataSet.setSelectionShift(5.0f);
        ArrayList colors = new ArrayList();
        colors.add(Integer.valueOf(ContextCompat.getColor(getContext(), ColorIds.correctColor)));
        colors.add(Integer.valueOf(ContextCompat.getColor(getContext(), ColorIds.wrongColor)));
        colors.add(Integer.valueOf(Helper.getAttrColor(getContext(), AttrIds.chartColor)));
        pieDataSet.setColors(colors);
        PieData pieChartData = new PieData(pieDataSet);
        // Slice labels are drawn as whole numbers, since the formatter is given zero decimal
        // digits.
        pieChartData.setValueFormatter(new DefaultValueFormatter(0));
        pieChartData.setValueTextSize(15.0f);
        pieChartData.setValueTextColor(Color.WHITE);
        this.pieChart.setDrawEntryLabels(false);
        this.pieChart.setCenterTextSize(16.0f);
        this.pieChart.setCenterTextTypeface(Typeface.DEFAULT_BOLD);
        this.pieChart.setData(pieChartData);
        this.pieChart.getDescription().setEnabled(false);
        this.pieChart.setHoleColor(Color.TRANSPARENT);
        this.pieChart.setCenterTextColor(Helper.getTextColor(getContext()));
        // Both axes animate over 2000 milliseconds after the chart is redrawn with the new data.
        this.pieChart.invalidate();
        this.pieChart.animateXY(2000, 2000);
    }

    private void setupRecycler() {
        this.adapter = new ReviewRowCallbacks(getContext(), this.items);
        // The listener passes on the id it receives from the adapter, which is the dictionary
        // item's id.
        this.adapter.setOnItemClickListener(item -> this.onCardSelected(item));
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * The checkbox state is passed straight on: checked shows only incorrectly answered cards.
     */
    private void onFilterToggled(final CompoundButton button, final boolean b) {
        this.applyFilter(b);
    }

    /**
     * The list is stored as a parcelable array list, so its elements must be Parcelable to survive
     * in the arguments bundle.
     */
    public static FinishedFragment newInstance(final ArrayList list, final int n) {
        final FinishedFragment finishedFragment = new FinishedFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("flashcard_items", (ArrayList)list);
        arguments.putInt("current_index", n);
        finishedFragment.setArguments(arguments);
        return finishedFragment;
    }

    /**
     * Does nothing once the fragment is detached; otherwise it assumes the host activity is a
     * BaseScreen.
     */
    private void onCardSelected(final int index) {
        if (this.getActivity() != null) {
            ((BaseScreen)this.getActivity()).onIndexSelected(index);
        }
    }

    /**
     * Builds a new list instead of changing the items, so unchecking the box brings back every
     * card. Filtering on cards that are answered and not known leaves out unanswered cards, which
     * count neither as right nor wrong.
     */
    private void applyFilter(final boolean incorrectOnly) {
        final ArrayList filtered = new ArrayList();
        for (final FlashcardItem flashcardItem : new ArrayList<FlashcardItem>(this.items)) {
            if (incorrectOnly) {
                if (flashcardItem.isAnswered() && !flashcardItem.isKnown()) {
                    filtered.add(flashcardItem);
                }
            }
            else {
                filtered.add(flashcardItem);
            }
        }
        this.adapter.replaceItems(filtered);
    }

    public void onClick(final View view) {
    }

    public void onCreate(final Bundle bundle) {
        if (this.getArguments() != null) {
            this.items = this.getArguments().getParcelableArrayList("flashcard_items");
            this.currentIndex = this.getArguments().getInt("current_index");
        }
        this.database = AppDatabaseHelper.getInstance(this.getContext(), null);
        // The fields are set before the superclass call, so they are ready before onCreateView,
        // which always runs later.
        super.onCreate(bundle);
    }

    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(app.resources.LayoutRes.finishedFragment, viewGroup, false);
        this.pieChart = inflate.findViewById(app.resources.IdRes.pieChart);
        this.summaryView = inflate.findViewById(app.resources.IdRes.summaryText);
        this.recyclerView = inflate.findViewById(app.resources.IdRes.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager((Context)this.getActivity());
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)layoutManager);
        ((CheckBox)inflate.findViewById(app.resources.IdRes.filterCheckBox)).setOnCheckedChangeListener((button, isCorrect) -> this.onFilterToggled(button, isCorrect));
        // When the fragment is nested, its parent is assumed to be a TrainingFragment, and any
        // speech still playing there is stopped when the results appear.
        if (this.getParentFragment() != null) {
            ((TrainingFragment)this.getParentFragment()).stopSpeechIfPlaying();
        }
        // The stats must be rendered after the views are looked up above, because renderStats
        // writes to the chart and the summary view.
        this.renderStats();
        this.setupRecycler();
        return inflate;
    }

    public static class ReviewRowHolder extends RecyclerView.ViewHolder
    {
        public TextView indexText;
        public ImageView typeIcon;
        public TextView wordText;
        public View container;
        public TextView extraText;
        public ImageView statusIcon;

        public ReviewRowHolder(final View view) {
            super(view);
            this.indexText = view.findViewById(app.resources.IdRes.indexText);
            this.typeIcon = view.findViewById(app.resources.IdRes.typeIcon);
            this.wordText = view.findViewById(app.resources.IdRes.wordText);
            this.container = view.findViewById(app.resources.IdRes.container);
            this.extraText = view.findViewById(app.resources.IdRes.extraText);
            this.statusIcon = view.findViewById(app.resources.IdRes.statusIcon);
        }
    }

    /**
     * Binds flashcard rows. Each item's details are read from the database at bind time, and the
     * display flags and colors are read once, at construction.
     */
    public static class ReviewRowCallbacks extends RecyclerView.Adapter
    {
        private final List items;
        private final Context context;
        private final AppDatabaseHelper database;
        private final boolean showExtra;
        private final boolean showTypeIcon;
        private final int wrongColor;
        private final int correctColor;
        private FinishedFragment.ReviewRowCallbacks.ReviewRowClickListener listener;

        public ReviewRowCallbacks(final Context context, final List list) {
            // Keeps its own copy, so replaceItems can clear and refill it without touching the
            // list it was given.
            this.items = new ArrayList();
            this.context = context;
            this.items.addAll((Collection)list);
            this.database = AppDatabaseHelper.getInstance(context, null);
            // Read once here; a change to these settings is only seen by a new adapter.
            this.showExtra = AppUtils.isCategoryModeEnabled(this.context);
            this.showTypeIcon = AppUtils.isTwoLanguageSupported(this.context);
            this.correctColor = ContextCompat.getColor(this.context, ColorIds.correctColor);
            this.wrongColor = ContextCompat.getColor(this.context, ColorIds.wrongColor);
        }

        private void onItemClicked(final DictItem dictItem, final View view) {
            if (this.listener != null) {
                this.listener.onItemSelected(dictItem.id);
            }
        }

        public void setOnItemClickListener(final FinishedFragment.ReviewRowCallbacks.ReviewRowClickListener listener) {
            this.listener = listener;
        }

        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Every row is rebound, because notifyDataSetChanged gives no finer detail about what
         * changed.
         */
        public void replaceItems(final List list) {
            this.items.clear();
            this.items.addAll((Collection)list);
            this.notifyDataSetChanged();
        }

        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n) {
            final ReviewRowHolder reviewRowHolder = (ReviewRowHolder)viewHolder;
            final FlashcardItem flashcardItem = (FlashcardItem)this.items.get(n);
            // One database lookup per bind, repeated each time a row scrolls back into view.
            final DictItem dictItem = this.database.getItemDetails(flashcardItem.getItemId(), false, false);
            // Shows the row's position in the current list, counting from 1, so numbers shift when
            // the filter is on.
            reviewRowHolder.indexText.setText("" + (n + 1));
            reviewRowHolder.wordText.setText(dictItem.title);
            // The category line is hidden when category mode is off or when the item has no
            // category.
            if (this.showExtra && dictItem.categoryItem != null) {
                reviewRowHolder.extraText.setText(dictItem.categoryItem.title);
                reviewRowHolder.container.setVisibility(View.VISIBLE);
            }
            else {
                reviewRowHolder.container.setVisibility(View.GONE);
            }
            if (this.showTypeIcon) {
                ImageView typeIcon = reviewRowHolder.typeIcon;
                Drawable drawable;
                // Language 0 gets the first language's flag; any other value gets the second
                // language's flag.
                if (dictItem.lang == 0) {
                    drawable = DrawableLoader.load(this.context, AppUtils.getFirstLanguageCountryCode(this.context));
                }
                else {
                    drawable = DrawableLoader.load(this.context, AppUtils.getSecondLanguageCountryCode(this.context));
                }
                typeIcon.setImageDrawable(drawable);
                reviewRowHolder.typeIcon.setVisibility(View.VISIBLE);
            }
            else {
                reviewRowHolder.typeIcon.setVisibility(View.GONE);
            }
            // Answered cards get a correct or wrong icon tinted to match the pie chart colors.
            if (flashcardItem.isAnswered()) {
                reviewRowHolder.statusIcon.setImageResource(flashcardItem.isKnown() ? ColorRes.correctIcon : ColorRes.wrongIcon);
                reviewRowHolder.statusIcon.setImageTintList(ColorStateList.valueOf((flashcardItem.isKnown() ? this.correctColor : this.wrongColor)));
            }
            else {
                reviewRowHolder.statusIcon.setImageResource(ColorRes.unansweredIcon);
                // grey for unanswered cards
                reviewRowHolder.statusIcon.setImageTintList(ColorStateList.valueOf(Color.GRAY));
            }
            // The click listener is set again on each bind because holders are reused for
            // different items.
            reviewRowHolder.itemView.setOnClickListener(view -> this.onItemClicked(dictItem, view));
        }

        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            final View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.reviewRow, viewGroup, false);
            return (RecyclerView.ViewHolder)new ReviewRowHolder(inflate);
        }

        public interface ReviewRowClickListener
        {
            void onItemSelected(int itemId);
        }
    }
}
