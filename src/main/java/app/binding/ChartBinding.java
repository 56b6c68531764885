/*
 * Resolves the children of a LinearLayout-rooted layout that holds a PieChart, a nested
 * LinearLayout, a RecyclerView, a TextView and a CheckBox, and keeps them as final fields. inflate
 * builds the tree from LayoutRes.chartLayoutId, attaches it if asked, then calls bind. bind can
 * also be used on a tree inflated elsewhere. bind stops with a NullPointerException at the first
 * child it cannot find, so any returned instance has five non-null child references.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import com.github.mikephil.charting.charts.PieChart;
import views.ViewFinder;

/**
 * View binding d'une mise en page avec un graphique circulaire.
 */
public final class ChartBinding {

    /**
     * Filled by casting the view passed to bind, so the layout's root element must be a
     * LinearLayout.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final PieChart chart;
    @NonNull public final LinearLayout container;
    @NonNull public final RecyclerView list;
    @NonNull public final TextView emptyText;
    @NonNull public final CheckBox checkBox;

    // ========================================================================================
    // CONSTRUCTEUR PRIVÉ
    // ========================================================================================

    private ChartBinding(
            @NonNull LinearLayout rootView,
            @NonNull PieChart chart,
            @NonNull LinearLayout container,
            @NonNull RecyclerView list,
            @NonNull TextView emptyText,
            @NonNull CheckBox checkBox) {
        this.rootView = rootView;
        this.chart = chart;
        this.container = container;
        this.list = list;
        this.emptyText = emptyText;
        this.checkBox = checkBox;
    }

    // ========================================================================================
    // BIND STATIQUE
    // ========================================================================================

    @NonNull
    public static ChartBinding bind(@NonNull View view) {
        // Reassigned before every lookup so the exception message names the ID that was just
        // searched. Example: if the chart is found but IdRes.dateContainerId is not, the error
        // names that resource and the remaining three lookups never run.
        int id;

        // --- chart ---
        id = IdRes.chartId;
        PieChart chart = (PieChart) ViewFinder.findChildViewById(view, id);
        if (chart == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- container ---
        id = IdRes.dateContainerId;
        // IdRes.dateContainerId is also the ID that DialogSortBinding reads for its dateContainer
        // field.
        LinearLayout container = (LinearLayout) ViewFinder.findChildViewById(view, id);
        if (container == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- list ---
        id = IdRes.listId;
        RecyclerView list = (RecyclerView) ViewFinder.findChildViewById(view, id);
        if (list == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- emptyText ---
        id = IdRes.emptyTextId;
        TextView emptyText = (TextView) ViewFinder.findChildViewById(view, id);
        if (emptyText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // --- checkBox ---
        id = IdRes.checkBoxId;
        CheckBox checkBox = (CheckBox) ViewFinder.findChildViewById(view, id);
        if (checkBox == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }

        // The root cast runs last, only after all five child lookups have succeeded.
        return new ChartBinding((LinearLayout) view, chart, container, list, emptyText, checkBox);
    }

    // ========================================================================================
    // INFLATE (méthodes seulement)
    // ========================================================================================

    @NonNull
    public static ChartBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflating with attachToRoot false returns the layout's own root, which is what bind
        // needs. root, if given, only supplies layout params. Passing attachToRoot true with a
        // null root makes addView throw NullPointerException.
        View view = inflater.inflate(LayoutRes.chartLayoutId, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
