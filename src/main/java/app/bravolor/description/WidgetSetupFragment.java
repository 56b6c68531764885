/*
 * A setup page with two actions: a button that opens the system widget picker, and a permission
 * card shown only while notifications (API 33+) or exact alarms (API 31+) are not allowed. The
 * card's visibility is recomputed in each onResume, after the binding exists, and tapping the card
 * opens the settings screen for the first failing check.
 */
package app.bravolor.description;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.binding.ChipBinding;
import app.dictionary.BaseMenuFragment;
import app.resources.StringIds;

public class WidgetSetupFragment extends BaseMenuFragment {
  /**
   * Assigned in onCreateView; updatePermissionWarning reads it and relies on onResume coming after
   * view creation.
   */
  ChipBinding binding;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isVisibleTab()) {
      return;
    }

    setVisibleTab(true);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated through the fragment's own layout inflater with no container; the binding root
    // becomes this page's view.
    binding = ChipBinding.inflate(getLayoutInflater());
    binding.cardView.setOnClickListener(view -> onPermissionClick(view));
    binding.button.setOnClickListener(view -> onPickWidgetClick(view));

    return binding.getRoot();
  }

  private void onPickWidgetClick(View view) {
    openWidgetPicker();
  }

  private void onPermissionClick(View view) {
    openPermissionSettings();
  }

  @Override
  public int getPageId() {
    return 0;
  }

  @Override
  public String getActionBarTitle() {
    return getString(StringIds.widgetTitle);
  }

  private void openWidgetPicker() {
    // INVALID_APPWIDGET_ID is passed as the widget id, and the picker is launched with
    // startActivity, so no chosen widget is returned to this fragment.
    Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
    pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    startActivity(pickIntent);
  }

  @Override
  public void onResume() {
    super.onResume();

    updatePermissionWarning();
  }

  private void updatePermissionWarning() {
    if (getContext() == null) return;
    android.app.AlarmManager am = (android.app.AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    boolean hideWarning = true;
    // Same order as in ReminderFragment: notifications first on API 33+, then exact alarms on API
    // 31+; either failure shows the card.
    if (Build.VERSION.SDK_INT >= 33 && !androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      hideWarning = false;
    } else if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
      hideWarning = false;
    }
    if (hideWarning) {
      binding.cardView.setVisibility(View.GONE);
    } else {
      binding.cardView.setVisibility(View.VISIBLE);
    }
  }

  private void openPermissionSettings() {
    if (getContext() == null) return;
    android.app.AlarmManager am = (android.app.AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    // Follows the same order, so the card opens the screen that matches the reason it is showing.
    if (Build.VERSION.SDK_INT >= 33 && !androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      startActivity(intent);
    } else if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
      Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, android.net.Uri.parse("package:" + getContext().getPackageName()));
      startActivity(intent);
    }
  }
}
