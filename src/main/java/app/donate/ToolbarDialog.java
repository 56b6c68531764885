/*
 * Lets the user reorder the app's toolbar pages by dragging and choose which are shown, then
 * stores the order and on/off state through AppUtils. onCreateDialog builds a PageItem for each
 * visible SettingItem in registry order and hands the items list to a SettingsDragAdapter, and
 * PageDragItem draws the floating row during a drag. Save writes each item's state and its 1-based
 * position. After a confirmation, reset clears both for every listed page. Both then reload
 * SettingItemRegistry before telling the OrderListener and dismissing.
 */
package app.donate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import analytics.Analytics.Action;
import analytics.Analytics.AnalyticsScreen;
import app.dictionary.BaseScreen;
import app.dictionary.SettingItem;
import app.dictionary.SettingItemRegistry;
import app.resources.ColorIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import app.settings.SettingsDragAdapter;

public class ToolbarDialog extends DialogFragment implements View.OnClickListener {


    private DragListView dragList;
    /**
     * PageItem rows shown in the drag list; saveOrder and the reset loop walk this same list.
     */
    List items;
    /**
     * The host activity; the cast in onCreateDialog requires it to be a BaseScreen.
     */
    BaseScreen hostCallback;
    private OrderListener listener;

    /**
     * One toolbar page: pageId keys the stored order and state, iconRes and title are resource
     * ids, and visible is the state saveOrder writes.
     */
    public class PageItem {
        public int pageId;
        public int iconRes;
        public int title;
        public boolean visible;

        public PageItem(int pageId, int iconRes, int title, boolean visible) {
            this.pageId = pageId;
            this.iconRes = iconRes;
            this.title = title;
            this.visible = visible;
        }
    }

    public ToolbarDialog() {

    }

    public static ToolbarDialog newInstance() {
        return new ToolbarDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList();
        Analytics.log(AnalyticsScreen.TOOLBAR_MANAGER, Action.LAUNCH, getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater().inflate(LayoutRes.toolbarDialog, null);

        hostCallback = (BaseScreen)getActivity();

        dragList = contentView.findViewById(IdRes.dragList);
        dragList.getRecyclerView().setVerticalScrollBarEnabled(true);

        List<SettingItem> settings = SettingItemRegistry.buildItems(getActivity());
        SettingItemRegistry.sortItems(settings);

        //filter hidden items from this list.
        for (int i = 0; i< settings.size(); i++) {
            // Removing at i shifts the next element into i, so i is stepped back to check it too;
            // for hidden, hidden, shown the loop drops both hidden items and keeps the third.
            if (!settings.get(i).isVisible()) {
                settings.remove(i);
                --i;
            }
        }

        for (int i=0; i<settings.size(); i++) {
            SettingItem item = settings.get(i);
            // visible starts from isAvailable, since items failing isVisible were already dropped
            // above.
            items.add(new PageItem(item.id, item.iconRes, item.titleRes, item.isAvailable()));
        }

        setupDragList();

        contentView.findViewById(IdRes.cancelButton).setOnClickListener(this);
        contentView.findViewById(IdRes.resetButton).setOnClickListener(this);
        contentView.findViewById(IdRes.saveButton).setOnClickListener(this);

        // Create the dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // Unlike the alarm dialog, this one fills the whole screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    private void setupDragList() {
        dragList.setLayoutManager(new LinearLayoutManager(getContext()));

        int layoutId = LayoutRes.toolbarItem;
        // The row layout is also given to PageDragItem, so the drag view is built from the same
        // layout as a row.
        SettingsDragAdapter adapter = new SettingsDragAdapter(items, layoutId, IdRes.itemLayout, true);
        dragList.setAdapter(adapter, true);
        dragList.setCanDragHorizontally(false);
        dragList.setCustomDragItem(new PageDragItem(getContext(), layoutId));
    }

    private static class PageDragItem extends DragItem {

        PageDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Expects the clicked row's tag to be its PageItem.
            PageItem item = (PageItem) clickedView.getTag();
            //copy the current check state of the dragged item to the drag view.
            boolean isChecked = ((CheckBox)clickedView.findViewById(IdRes.checkBox)).isChecked();

            TextView text = dragView.findViewById(IdRes.title);
            text.setText(item.title);

            ImageView img = dragView.findViewById(IdRes.icon);
            img.setImageResource(item.iconRes);

            CheckBox checkBox = dragView.findViewById(IdRes.checkBox);
            checkBox.setChecked(isChecked);
            // Shows the checkbox in its final state at once instead of animating the change.
            dragView.findViewById(IdRes.checkBox).jumpDrawablesToCurrentState();
            dragView.findViewById(IdRes.itemLayout).setBackgroundColor(dragView.getResources().getColor(ColorIds.dragItemBackground));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.cancelButton) {
            dismiss();
        }
        else if (v.getId() == IdRes.saveButton) {
            saveOrder();
        }
        else if (v.getId() == IdRes.resetButton) {
            showResetConfirm();
        }
    }

    private void showResetConfirm() {
        Helper.showConfirmDialog(StringIds.resetToolbarConfirm, 0, getContext(), true,
                false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.log(AnalyticsScreen.PAGE_DESCRIPTION, Action.RESET, getContext());

                        // Removes the stored state and order for each listed page. Hidden items
                        // dropped in onCreateDialog are not in the list, so their stored values
                        // stay.
                        for (int i=0; i<items.size(); i++) {
                            PageItem item = (PageItem)items.get(i);
                            AppUtils.removeToolbarItemState(getActivity(), item.pageId);
                            AppUtils.removeToolbarItemOrder(getActivity(), item.pageId);
                        }

                        SettingItemRegistry.reload(getActivity());

                        if (listener != null)
                            listener.onResetConfirmed();
                        dismiss();

                    }
                });
    }

    private void saveOrder() {
        Analytics.log(AnalyticsScreen.TOOLBAR_MANAGER, Action.SAVE, getContext());

        //save the current order and visibility of the items.
        for (int i=0; i<items.size(); i++) {
            PageItem item = (PageItem)items.get(i);
            AppUtils.setToolbarItemState(getActivity(), item.pageId, item.visible);
            // Positions are stored from 1, so the first item in items gets order 1.
            AppUtils.setToolbarItemOrder(getActivity(), item.pageId, i +1);
        }

        // The registry is reloaded before the listener is told, so a listener that reads it runs
        // after the reload.
        SettingItemRegistry.reload(getActivity());

        if (listener != null)
            listener.onOrderSaved();
        dismiss();
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    public interface OrderListener {
        void onOrderSaved();
        void onResetConfirmed();
    }

}
