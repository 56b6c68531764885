/*
 * Lists reminders from AlarmController and lets the user add, edit, toggle, disable or clear them.
 * Each path that changes reminders ends in loadAlarms, which refills the shared alarms list,
 * notifies the adapter and updates the empty view. onResume rechecks notification and exact-alarm
 * permissions and shows a warning banner whose button opens the matching system settings screen.
 * New and existing reminders are edited in AlarmEditDialog, which reports back through the
 * Listener callbacks implemented here.
 */
package app.bravolor.description;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AlarmListAdapter;
import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.dictionary.BaseMenuFragment;
import app.donate.AlarmEditDialog;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;
import analytics.Analytics;

public class ReminderFragment extends BaseMenuFragment implements View.OnClickListener, AlarmListAdapter.AlarmActionListener, AlarmEditDialog.Listener {
  private RecyclerView recyclerView;
  private AlarmListAdapter adapter;
  private AlarmController alarmController;
  /**
   * AlarmItem objects in controller order; onAlarmSelected indexes it by adapter position.
   */
  private List alarms;
  private LinearLayout emptyView;
  private ImageView headerIcon;
  private View permissionWarning;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before the isVisibleTab check, so the controller exists even when the rest of setup
    // is skipped.
    alarmController = new AlarmController(getActivity());

    if (isVisibleTab()) {
      return;
    }

    setVisibleTab(true);
    setHasOptionsMenu(true);

    alarms = new ArrayList<>();
    // Runs before any view exists; adapter is still null, so only the list is filled.
    loadAlarms();
  }

  @Override
  public void onAlarmUpdated() {
    loadAlarms();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the banner updates as soon as the user returns from the settings
    // screen it opened.
    updatePermissionWarning();
  }

  @Override
  public int getPageId() {
    return 11;
  }

  @Override
  public String getActionBarTitle() {
    return getString(StringIds.reminderTitle);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(MenuRes.reminderMenu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View root = inflater.inflate(LayoutRes.reminderFragment, container, false);

    permissionWarning = root.findViewById(IdRes.permissionWarning);
    root.findViewById(IdRes.permissionWarningButton).setOnClickListener(v -> onWarningClick(v));

    recyclerView = root.findViewById(IdRes.reminderRecyclerView);
    recyclerView.setHasFixedSize(true);
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(mLayoutManager);
    if (AppUtils.isEspressoTest()) {
      recyclerView.setVerticalScrollBarEnabled(false);
      recyclerView.setHorizontalScrollBarEnabled(false);
    }

    emptyView = root.findViewById(IdRes.reminderEmptyView);
    headerIcon = root.findViewById(IdRes.headerIcon);
    adapter = new AlarmListAdapter(getContext(), this, alarms);
    recyclerView.setAdapter(adapter);
    headerIcon.setColorFilter(AppUtils.getPrimaryColor(getActivity()));
    updateEmptyView(alarms.size());

    return root;
  }

  private void updatePermissionWarning() {
    if (getContext() == null) return;
    android.app.AlarmManager am = (android.app.AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    boolean hideWarning = true;
    // Checks run in order: on API 33+, disabled notifications show the banner; only if that
    // passes, API 31+ without exact-alarm permission shows it. Example: API 34 with notifications
    // on but exact alarms denied takes the second branch.
    if (Build.VERSION.SDK_INT >= 33 && !androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      hideWarning = false;
    } else if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
      hideWarning = false;
    }
    if (hideWarning) {
      permissionWarning.setVisibility(View.GONE);
    } else {
      permissionWarning.setVisibility(View.VISIBLE);
    }
  }

  private void onWarningClick(View v) {
    openPermissionSettings();
  }

  private void openPermissionSettings() {
    if (getContext() == null) return;
    android.app.AlarmManager am = (android.app.AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    // Mirrors the order in updatePermissionWarning, so the button opens the screen for the first
    // failing check; with both granted it does nothing.
    if (Build.VERSION.SDK_INT >= 33 && !androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      startActivity(intent);
    } else if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
      Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, android.net.Uri.parse("package:" + getContext().getPackageName()));
      startActivity(intent);
    }
  }

  private void confirmClearAll() {
    // The listener given to the confirm dialog clears every reminder through the controller, then
    // reloads so the list and empty view match.
    Helper.showConfirmDialog(StringIds.confirmAction, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface d, int which) {
        alarmController.clearAll();
        loadAlarms();
      }
    });
  }

  private void confirmDisableAll() {
    Helper.showConfirmDialog(StringIds.confirmAction, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface d, int which) {
        alarmController.disableAll();
        loadAlarms();
      }
    });
  }

  private void enableAllAlarms() {
    // Enabling asks for no confirmation, unlike disable and clear; the reload then shows each
    // item's state after the controller acts.
    alarmController.enableAll();
    loadAlarms();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == IdRes.enableAllMenuItem) {
      enableAllAlarms();
    } else if (item.getItemId() == IdRes.disableAllMenuItem) {
      confirmDisableAll();
    } else if (item.getItemId() == IdRes.clearAllMenuItem) {
      confirmClearAll();
    } else if (item.getItemId() == IdRes.notificationSettingsMenuItem) {
      Helper.openNotificationSettings(null, getContext());
    } else if (item.getItemId() == IdRes.addAlarmMenuItem) {
      // Id 0 with TYPE_NEW asks the dialog for a new reminder. The host observes the dialog's
      // lifecycle, and this fragment is set as its Listener.
      AlarmEditDialog dialog = AlarmEditDialog.newInstance(0, AlarmEditDialog.TYPE_NEW);
      dialog.getLifecycle().addObserver(host);
      dialog.setListener(this);
      // The dialog is shown only while the activity is not finishing, and a failing show is
      // reported to Crashlytics instead of crashing the page.
      if (getActivity() != null && !getActivity().isFinishing()) {
        try {
          dialog.show(getChildFragmentManager(), "alarm_dialog");
        } catch (Exception ex) {
          FirebaseCrashlytics.getInstance().recordException(ex);
        }
      }
    }

    return super.onOptionsItemSelected(item);
  }

  public void updateEmptyView(int count) {
    if (emptyView != null) {
      // A count of 0 shows the empty view; any other count hides it while keeping its space.
      emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * alarms is filled from the same getAlarmItems call as list, so the enabled check below
   * changes the items shown. alarms is cleared in place because the adapter holds that same
   * list.
   */
  private void loadAlarms() {
    alarms.clear();
    List list = alarmController.getAlarmItems();
    alarms.addAll(list);
    // Items marked enabled are checked against the alarms actually scheduled
    for (Object object : list) {
      AlarmItem item = (AlarmItem) object;
      if (item.enabled) {
        // Example: an item stored as enabled whose alarm hasAlarm no longer finds is shown as
        // disabled. Disabled items are never checked.
        item.enabled = AlarmController.hasAlarm(getContext(), item.id);
      }
    }
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    updateEmptyView(alarms.size());
  }

  @Override
  public void onClick(View view) {
  }

  @Override
  public void onAlarmCreated() {
    Analytics.log(Analytics.AnalyticsScreen.PAGE_REMINDER, Analytics.Action.ADD_ITEM, getContext());
    loadAlarms();
  }

  @Override
  public void onAlarmToggled(AlarmItem alarmItem, boolean enabled) {
    // The controller applies the new state first and the reload rereads it, so the switch shows
    // the stored result.
    alarmController.enableAlarmItem(alarmItem, enabled);
    loadAlarms();
  }

  @Override
  public void onAlarmSelected(int position) {
    // Rejects positions outside alarms, such as -1, before indexing.
    if (position<0 || position >= alarms.size()) {
      return;
    }

    AlarmItem item = (AlarmItem) alarms.get(position);
    // The selected item's id with TYPE_EDIT opens the dialog on that reminder.
    AlarmEditDialog dialog = AlarmEditDialog.newInstance(item.id, AlarmEditDialog.TYPE_EDIT);
    dialog.getLifecycle().addObserver(host);
    dialog.setListener(this);
    if (getActivity() != null && !getActivity().isFinishing()) {
      try {
        dialog.show(getFragmentManager(), "alarm_dialog");
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }

  }

  @Override
  public void onAlarmDeleted() {
    Analytics.log(Analytics.AnalyticsScreen.PAGE_REMINDER, Analytics.Action.REMOVE, getContext());
    loadAlarms();
  }
}
