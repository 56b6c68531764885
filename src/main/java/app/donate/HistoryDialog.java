/*
 * Shows the history list of one item id in a full-screen dialog. newInstance stores the id in the
 * fragment arguments, and onCreate reads it back and starts a BaseTask. The task's doInBackground
 * fetches the list from AppDatabaseHelper, and its onPostExecute wraps the list in a
 * HistoryAdapter. onCreateDialog builds the RecyclerView and the empty view. The task result or
 * the views can come first, so onPostExecute and onCreateDialog both null-check the shared fields
 * items, adapter, recyclerView and emptyView and attach whatever is ready. That way the list
 * appears whichever order they run in.
 */
package app.donate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import java.util.List;

import ui.BaseTask;

import app.dictionary.BaseScreen;
import app.resources.IdRes;
import app.resources.LayoutRes;
import analytics.Analytics;

public class HistoryDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the item id and onCreate reads it back.
     */
    public static String ARG_KEY = "item_key_id";
    HistoryAdapter adapter;
    List items;
    int itemId;
    RecyclerView recyclerView;
    AppDatabaseHelper historyManager;
    BaseScreen host;
    View emptyView;

    /**
     * Passing the id through setArguments keeps it in the fragment's arguments, which the
     * framework restores when it recreates the fragment.
     */
    public static HistoryDialog newInstance(int itemId) {
        HistoryDialog f = new HistoryDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY, itemId);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // Only the OK button closes the dialog here; a touch outside also cancels it, as set in
        // onCreateDialog.
        if(v.getId() == IdRes.buttonOk) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        historyManager = AppDatabaseHelper.getInstance(getActivity(), null);
        if (getArguments() != null) {
            // Without arguments, itemId keeps its default of 0, and that id is the one queried.
            itemId = getArguments().getInt(ARG_KEY);
        }
        BaseTask myTask = new BaseTask() {
            @Override
            protected Object doInBackground(Object... params) {
                items = historyManager.getHistoryList(itemId);
                return null;
            }

            @Override
            protected void onPostExecute(Object s) {
                super.onPostExecute(s);
                if(getActivity() != null && items != null) {
                    adapter = new HistoryAdapter(getContext(), items);
                    if(recyclerView != null) {
                        recyclerView.setAdapter(adapter);
                    }
                    if(emptyView != null) {
                        // The empty view is shown only when the fetched list has no entries.
                        emptyView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
                    }
                }
            }
        };
        myTask.execute("");
        Analytics.log(Analytics.AnalyticsScreen.HISTORY_MANAGER, Analytics.Action.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(LayoutRes.dialogHistory, null);
        // This cast throws a ClassCastException unless the hosting activity is a BaseScreen.
        host = (BaseScreen) getActivity();

        recyclerView = view.findViewById(IdRes.historyList);
        emptyView = view.findViewById(IdRes.historyEmpty);
        ((ImageView)view.findViewById(IdRes.historyEmptyIcon)).setColorFilter(AppUtils.getPrimaryColor(getActivity()));
        view.findViewById(IdRes.buttonOk).setOnClickListener(this);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        if(adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        if(items != null) {
            emptyView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

}
