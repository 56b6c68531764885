/*
 * Lets the user choose which tabs are shown, and in what order, through a drag-and-drop list.
 * onCreateDialog builds a TabMenuItem for each tab key its checks allow and loads each item's
 * saved state. It then sorts the items by that state and hands the list to a MenuDragAdapter
 * through setupList. When OK is pressed, the adapter's toggled flag and the pending flag set after
 * a drag decide what applyChanges writes; Cancel dismisses without writing anything. After saving,
 * applyChanges flags the activity for recreation and notifies the optional TabVisibilityListener.
 */
package app.donate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravolor.mainmodel.helper.AppUtils;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ui.MenuDragAdapter;
import ui.TabMenuItem;

import app.resources.ColorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import analytics.Analytics;

@SuppressWarnings("unchecked")
public class TabVisibilityDialog extends DialogFragment {
    DragListView dragListView;
    private TabVisibilityListener dismissListener;
    List items;

    /**
     * Comparator for the initial sort, which puts the item with the greater state later. States 3
     * and 1 give 1, so the item with state 1 is listed first.
     */
    private static int menuOrder(TabMenuItem menuItem, TabMenuItem menuItem2) {
        return menuItem.state > menuItem2.state ? 1 : -1;
    }

    /**
     * Writes only what changed: visibility when the adapter reports toggles, and order when a drag
     * has happened. It calls setRecreateActivity only if either was written.
     */
    private void applyChanges(View v) {
        MenuDragAdapter adapter = (MenuDragAdapter) dragListView.getAdapter();
        boolean changed = adapter.toggled;
        if (changed) {
            Analytics.log(Analytics.AnalyticsScreen.TAB_VISIBILITY, Analytics.Action.CHANGED, getContext());
            for (TabMenuItem item : (List<TabMenuItem>) adapter.getItemList()) {
                // Disabled items and items the user did not alter are skipped, so only enabled
                // tabs that were toggled get a visibility write.
                if (!item.isDisabled()) {
                    if (item.isModified()) {
                        AppUtils.setPageVisibility(getContext(), item.key, item.isActive());
                    }
                }
            }
        }

        boolean orderChanged = adapter.pending;
        if (orderChanged) {
            // Order is stored 1-based in the current list order, so a list of three items saves
            // positions 1, 2 and 3 from top to bottom.
            int position = 1;
            for (TabMenuItem item : (List<TabMenuItem>) adapter.getItemList()) {
                item.saveState(getContext(), position);
                position++;
            }
        }

        if (changed || orderChanged) {
            AppUtils.setRecreateActivity(getActivity(), true);
        }

        // The listener is called only from this OK path; Cancel and outside touches dismiss the
        // dialog without it.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        dismiss();
    }

    private void setupList() {
        int layout = LayoutRes.itemTab;
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        MenuDragAdapter listAdapter = new MenuDragAdapter(items, layout, IdRes.dragHandle, true, getContext());
        dragListView.setAdapter(listAdapter, true);
        // Rows can only be dragged vertically. The custom drag item uses the same row layout, so
        // the dragged copy looks like the row.
        dragListView.setCanDragHorizontally(false);
        dragListView.setCustomDragItem(new TabMenuItem.MenuDragItem(getContext(), layout));
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialogTabVisibility, null);
        // A fresh list is built each time the dialog is created, so reopening it starts from the
        // saved settings and not from earlier unsaved edits.
        items = new ArrayList();

        // Key 15 needs widget support as well as its feature level. Key 1 has no level check, so
        // the list always holds at least that tab.
        if (AppUtils.isWidgetSupported(getActivity())
                && AppUtils.isFeatureEnabledByLevel(getContext(), 15)) {
            items.add(new TabMenuItem(15, getString(StringIds.tabTitle15), ColorRes.tabColor15,
                    AppUtils.isFeatureSwitchOn(getContext(), 15),
                    AppUtils.isPageVisible(getContext(), 15)));
        }

        if (AppUtils.isFeatureEnabledByLevel(getContext(), 9)) {
            items.add(new TabMenuItem(9, getString(StringIds.tabTitle9), ColorRes.tabColor9,
                    AppUtils.isFeatureSwitchOn(getContext(), 9),
                    AppUtils.isPageVisible(getContext(), 9)));
        }
        items.add(new TabMenuItem(1, getString(StringIds.tabTitle1), ColorRes.tabColor1,
                AppUtils.isFeatureSwitchOn(getContext(), 1),
                AppUtils.isPageVisible(getContext(), 1)));
        if (AppUtils.isFeatureEnabledByLevel(getContext(), 3)) {
            items.add(new TabMenuItem(3, getString(StringIds.tabTitle3), ColorRes.tabColor3,
                    AppUtils.isFeatureSwitchOn(getContext(), 3),
                    AppUtils.isPageVisible(getContext(), 3)));
        }
        if (AppUtils.isFeatureEnabledByLevel(getContext(), 5)) {
            items.add(new TabMenuItem(5, getString(StringIds.tabTitle5), ColorRes.tabColor5,
                    AppUtils.isFeatureSwitchOn(getContext(), 5),
                    AppUtils.isPageVisible(getContext(), 5)));
        }
        if (AppUtils.isFeatureEnabledByLevel(getContext(), 8)) {
            items.add(new TabMenuItem(8, getString(StringIds.tabTitle8), ColorRes.tabColor8,
                    AppUtils.isFeatureSwitchOn(getContext(), 8),
                    AppUtils.isPageVisible(getContext(), 8)));
        }
        if (AppUtils.isFeatureEnabledByLevel(getContext(), 2)) {
            items.add(new TabMenuItem(2, getString(StringIds.tabTitle2), ColorRes.tabColor2,
                    AppUtils.isFeatureSwitchOn(getContext(), 2),
                    AppUtils.isPageVisible(getContext(), 2)));
        }
        if (AppUtils.isFeatureEnabledByLevel(getContext(), 7)) {
            items.add(new TabMenuItem(7, getString(StringIds.tabTitle7), ColorRes.tabColor7,
                    AppUtils.isFeatureSwitchOn(getContext(), 7),
                    AppUtils.isPageVisible(getContext(), 7)));
        }
        // Tab 16 reads its switch from the settings of key 10; its visibility is its own, the one
        // saved below and read by MainActivity.
        if (AppUtils.isFeatureEnabledByLevel(getContext(), 16)) {
            items.add(new TabMenuItem(16, getString(StringIds.tabTitle16), ColorRes.tabColor16,
                    AppUtils.isFeatureSwitchOn(getContext(), 10),
                    AppUtils.isPageVisible(getContext(), 16)));
        }
        if (AppUtils.isFeatureEnabledByLevel(getContext(), 11)) {
            items.add(new TabMenuItem(11, getString(StringIds.tabTitle11), ColorRes.tabColor11,
                    AppUtils.isFeatureSwitchOn(getContext(), 11),
                    AppUtils.isPageVisible(getContext(), 11)));
        }

        if (AppUtils.isFeatureEnabledByLevel(getContext(), 14)) {
            items.add(new TabMenuItem(14, getString(StringIds.tabTitle14), ColorRes.tabColor14,
                    AppUtils.isFeatureSwitchOn(getContext(), 14),
                    AppUtils.isPageVisible(getContext(), 14)));
        }

        // Items are loaded from their saved state before the sort, and the sort by state then
        // replaces the insertion order of the adds above.
        for (TabMenuItem item : (List<TabMenuItem>) items) {
            item.loadState(getContext());
        }

        Collections.sort(items, (menuItem, menuItem2) -> menuOrder((TabMenuItem) menuItem, (TabMenuItem) menuItem2));
        dragListView = view.findViewById(IdRes.dragList);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragListView.setClickable(true);
        setupList();

        // Any finished drag marks the order as pending, even one dropped back where it started, so
        // OK then rewrites every position.
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                super.onItemDragEnded(fromPosition, toPosition);
                try {
                    ((MenuDragAdapter) dragListView.getAdapter()).pending = true;
                } catch (Exception e) {
                }
            }
        });
        view.findViewById(IdRes.buttonOk).setOnClickListener(view1 -> applyChanges(view1));
        // Cancel dismisses without touching saved settings, so toggles and drags made in the
        // adapter are dropped.
        view.findViewById(IdRes.buttonCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        Analytics.log(Analytics.AnalyticsScreen.TAB_VISIBILITY, Analytics.Action.OPENED, getContext());

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The window is stretched to full width and height after the content is set.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    public void setDismissListener(TabVisibilityListener listener) {
        this.dismissListener = listener;
    }

    public interface TabVisibilityListener {
        void onDismiss();
    }

}
