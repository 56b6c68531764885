/*
 * Shows the app list from AppAdsManager with a language filter on top. onCreate registers a result
 * listener, starts a non-forced refresh, then runs loadAppData, buildLanguageList and
 * applyLanguageFilter in that order, since each step reads what the previous one wrote.
 * onAppListResult repeats that chain when a refresh succeeds. filteredApps is one list object
 * shared with AppListAdapter, so it is cleared and refilled rather than replaced. selectedIndex
 * ties the language dialog rows, the filter and the header title together. Tapping a row opens the
 * app's URL, launches the app if it is installed, or opens its store page.
 */
package app.bravolor.description;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.admanagment.AppData;
import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.admanagment.AppObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.ads2.AppAdsManager;
import app.dictionary.HistoryCommands;
import app.dictionary.AppListAdapter;
import app.dictionary.BaseMenuFragment;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;
import analytics.Analytics;

public class AppListFragment extends BaseMenuFragment implements AppListAdapter.AppClickListener, View.OnClickListener {
  private AppAdsManager appManager;
  private RecyclerView recyclerView;
  private TextView titleView;
  private LinearLayout emptyView;
  private AppListAdapter adapter;
  /**
   * Full list from the manager, reassigned on each loadAppData; the All row and the All filter
   * read it directly.
   */
  private List apps;
  private AppData appData;

  /**
   * LanguageEntry objects, one per base language, sorted by display name; the entry at position n
   * here is dialog row n+1.
   */
  private List languages;
  /**
   * The adapter keeps a reference to this exact list, so applyLanguageFilter clears and refills it
   * instead of assigning a new one.
   */
  private List filteredApps;
  
  // 0 = All, 1+ = specific language indexing
  private int selectedIndex = 0;

  /**
   * One base language found among the apps' locale1 and locale2 codes, with how many locale fields
   * use it. The code must contain a hyphen: language is the part before it and country the part
   * after it.
   */
  public static class LanguageEntry {
    String code; // e.g. en-US
    String language; // e.g. en
    String country; // e.g. US
    String displayName;
    int count;


    LanguageEntry (String code) {
      this.code = code;
      this.language = code.split("-")[0];
      this.country = code.split("-")[1];
      // Built from the language alone in the device's default display language, so en-US and en-GB
      // produce the same name.
      this.displayName = new Locale(language).getDisplayLanguage();
      // Counts the occurrence that created the entry; buildLanguageList increments the kept entry
      // for each later match.
      this.count = 1;
    }

    /**
     * Equality and hash use only language, so en-US and en-GB collapse into one entry.
     * buildLanguageList relies on this for contains and indexOf, and the kept entry keeps the
     * country of the first code seen.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      LanguageEntry that = (LanguageEntry) o;
      return language.equals(that.language);
    }

    @Override
    public int hashCode() {
      return language.hashCode();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The setup below runs only while isVisibleTab() is false, and the flag is set right away. On
    // the early return, filteredApps, appManager and adapter stay null.
    if (isVisibleTab()) {
      return;
    }

    setVisibleTab(true);
    setHasOptionsMenu(true);

    filteredApps = new ArrayList<>();
    appManager = AppAdsManager.getInstance(getActivity());
    // The manager's result reaches every page as a command (-1: from no page), this one included
    appManager.setListener(result -> {
      if (host != null) host.onAttachedTo(new HistoryCommands.FilterAppliedCommand(-1, result));
    });
    // Non-forced refresh. The load below reads whatever the manager holds at this point, and the
    // listener receives the outcome whenever the refresh completes.
    appManager.refresh(false);
    
    loadAppData();
    buildLanguageList();
    applyLanguageFilter();

    adapter = new AppListAdapter(getActivity(), filteredApps);
    adapter.setListener(this);
    
    // recyclerView is normally still null here because onCreateView runs after onCreate;
    // onCreateView attaches the adapter as well.
    if (recyclerView != null) {
      recyclerView.setAdapter(adapter);
    }
    
    // Does nothing while emptyView is null; onCreateView repeats the call once the views exist.
    updateEmptyView(filteredApps.size());
  }

  private void applyLanguageFilter() {
    // Example: selectedIndex 3 gives langFilterIndex 2, the third sorted language. selectedIndex 0
    // gives -1, and an index past the end of a rebuilt languages list also falls through to All.
    int langFilterIndex = selectedIndex - 1; // 0 is All, so specific languages start at 0 in languages list
    filteredApps.clear();
    
    if (langFilterIndex > -1 && languages != null && langFilterIndex < languages.size()) {
      LanguageEntry targetLang = (LanguageEntry) languages.get(langFilterIndex);
      
      for (AppObject obj : (List<AppObject>)apps) {
        boolean match = false;
        // An app matches when either locale reduces to the target's base language, compared in
        // lower case using the English locale. Apps with no language object never match a specific
        // language.
        if (obj.language != null) {
          if (obj.language.locale1 != null && !obj.language.locale1.isEmpty()) {
            String p1 = AppLanguage.getLanguageCode(obj.language.locale1).toLowerCase(Locale.ENGLISH);
            if (p1.equals(targetLang.language.toLowerCase(Locale.ENGLISH))) {
              match = true;
            }
          }
          if (!match && obj.language.locale2 != null && !obj.language.locale2.isEmpty()) {
            String p2 = AppLanguage.getLanguageCode(obj.language.locale2).toLowerCase(Locale.ENGLISH);
            if (p2.equals(targetLang.language.toLowerCase(Locale.ENGLISH))) {
              match = true;
            }
          }
        }
        if (match) {
          filteredApps.add(obj);
        }
      }
    } else {
      // All
      if (apps != null) {
        filteredApps.addAll(apps);
      }
    }
    
    // adapter is null during the first call from onCreate, which runs before the adapter is built.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    updateTitle();
  }



  @Override
  public void onAppListResult(AppAdsManager.Result r) {
    // Failure statuses map to a message, and SUCCESS reloads data, languages, filter, title and
    // empty view. Nothing runs once the fragment has no activity.
    if (getActivity() == null || getActivity().getResources() == null) {
      return;
    }

    String message = null;
    if (r.status == AppAdsManager.Status.NO_INTERNET) {
      message = getActivity().getResources().getString(StringIds.noInternet);
    } else if (r.status == AppAdsManager.Status.NO_NEW_APPS) {
      message = getActivity().getResources().getString(StringIds.noNewApps);
    } else if (r.status == AppAdsManager.Status.ERROR) {
      message = getActivity().getResources().getString(StringIds.errorOccurred);
    } else if (r.status == AppAdsManager.Status.SUCCESS) {
      // selectedIndex is kept across the rebuild, so it now picks whichever language sits at that
      // sorted position, or All if the list got shorter.
      loadAppData();
      buildLanguageList();
      applyLanguageFilter();
      updateTitle();
      updateEmptyView(filteredApps.size());
    }

    // The toast appears only when the host is started and either this page is the host's start
    // page or the result is forced. SUCCESS never sets a message, so it never shows a toast.
    if (message != null && host != null && host.isStarted() && (host.getStartPageId() == getPageId() || r.forced) && getActivity() != null) {
      final String msg = message;
      // runOnUiThread puts the toast on the main thread, so it shows even when the result is
      // delivered on another thread.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  /**
   * Must run before buildLanguageList and applyLanguageFilter, because both iterate apps.
   */
  private void loadAppData() {
    appData = appManager.getAppData();
    apps = appManager.getAppList();
  }

  /**
   * Rebuilds languages from scratch each time. count tallies locale fields, not apps: one app with
   * locale1 en-US and locale2 en-GB adds 2 to the single en entry.
   */
  private void buildLanguageList() {
    languages = new ArrayList();

    for (AppObject obj : (List<AppObject>)apps) {
      if (obj.language == null) continue;
      String locale1 = obj.language.locale1;
      String locale2 = obj.language.locale2;
      
      if (locale1 != null && !locale1.isEmpty()) {
        LanguageEntry entry = new LanguageEntry(locale1);
        if (!languages.contains(entry)) {
          languages.add(entry);
        } else {
          ((LanguageEntry) languages.get(languages.indexOf(entry))).count++;
        }
      }
      if (locale2 != null && !locale2.isEmpty()) {
        LanguageEntry entry = new LanguageEntry(locale2);
        if (!languages.contains(entry)) {
          languages.add(entry);
        } else {
          ((LanguageEntry) languages.get(languages.indexOf(entry))).count++;
        }
      }
    }
    
    // Sorting by display name fixes the order of the dialog rows, so dialog row which maps to
    // languages.get(which - 1).
    Collections.sort(languages, new Comparator<LanguageEntry>() {
      @Override
      public int compare(LanguageEntry object, LanguageEntry object2) {
        return object.displayName.compareToIgnoreCase(object2.displayName);
      }
    });
  }

  @Override
  public void onReset() {
    // Only notifies the adapter; filteredApps, languages and the title are not rebuilt.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void onLanguageDialogShow(DialogInterface dialog) {
    // Show reports true to the host and dismiss reports false. A row tap also reports false before
    // it dismisses, so a selection sends false twice.
    host.onVisibilityChanged(true);
  }

  private void onLanguageDialogDismiss(DialogInterface dialog) {
    host.onVisibilityChanged(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The refresh item starts a forced refresh unless one is already loading. super still receives
    // every item afterwards.
    if (item.getItemId() == IdRes.refreshMenuItem) {
      showRefreshToast();
      Analytics.log(Analytics.AnalyticsScreen.PAGE_APPS, Analytics.Action.REFRESH, getContext());
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public int getPageId() {
    // onAppListResult compares this with host.getStartPageId() to decide whether a result toast
    // may show.
    return 7;
  }

  @Override
  public String getActionBarTitle() {
    return getString(StringIds.appsTitle);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(MenuRes.appsMenu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Views are bound here. onCreate ran before they existed, so the adapter attach, title and
    // empty view are applied again below.
    View root = inflater.inflate(LayoutRes.appsFragment, container, false);
    emptyView = root.findViewById(IdRes.emptyView);
    recyclerView = root.findViewById(IdRes.appsRecyclerView);
    titleView = root.findViewById(IdRes.languageTitle);
    ImageView imageView = root.findViewById(IdRes.appsEmptyIcon);
    imageView.setColorFilter(AppUtils.getPrimaryColor(getActivity()));
    
    ImageView headerIcon = root.findViewById(IdRes.headerIcon);
    headerIcon.setColorFilter(AppUtils.getPrimaryColor(getActivity()));

    root.findViewById(IdRes.submitIdeaButton).setOnClickListener(this);
    root.findViewById(IdRes.languageSelector).setOnClickListener(this);

    recyclerView.setHasFixedSize(true);
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(mLayoutManager);
    if (adapter != null) {
      recyclerView.setAdapter(adapter);
    }
    
    // applyLanguageFilter called updateTitle during onCreate while titleView was still null, so
    // the header is filled in here.
    updateTitle();
    updateEmptyView(filteredApps.size());
    return root;
  }

  private void showRefreshToast() {
    // appManager.loading prevents a second refresh while one is running; each case shows its own
    // toast.
    if (appManager.loading == false) {
      Toast.makeText(getActivity(), StringIds.refreshStarted, Toast.LENGTH_SHORT).show();
      appManager.refresh(true);
    } else {
      Toast.makeText(getActivity(), StringIds.refreshInProgress, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == IdRes.submitIdeaButton) {
      Helper.sendFeedbackEmail(getContext());
      Analytics.log(Analytics.AnalyticsScreen.PAGE_APPS, Analytics.Action.SUBMIT_IDEA, getContext());
    } else if (view.getId() == IdRes.languageSelector) {
      showLanguageDialog();
    }
  }

  private void showLanguageDialog() {
    if (getContext() == null) return;
    AlertDialog.Builder confirm = new AlertDialog.Builder(getContext());
    confirm.setTitle(StringIds.selectLanguageTitle);
    
    java.util.List<String> items = new ArrayList<>();
    // Row 0 is All with the total from apps, and rows 1 onward are the sorted languages with their
    // tallies. Each language row is prefixed by a flag built from the first code seen for that
    // language.
    items.add(getString(StringIds.allLanguages) + " (" + apps.size() + ")");
    for (LanguageEntry lang : (java.util.List<LanguageEntry>)languages) {
      items.add(Helper.getCountryFlagEmoji(new Locale(lang.language, lang.country)) + " " + lang.displayName + " (" + lang.count + ")");
    }
    
    // selectedIndex marks the checked row, so row positions and selectedIndex share one numbering
    // and which can be stored unchanged.
    confirm.setSingleChoiceItems(items.toArray(new String[0]), selectedIndex, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        host.onVisibilityChanged(false);
        selectedIndex = which;
        // The filter, title and empty view are rebuilt at once, before the dialog closes.
        applyLanguageFilter();
        updateTitle();
        updateEmptyView(filteredApps.size());

        // Exceptions from dismiss are swallowed, so the new filter stays applied either way.
        try {
          dialog.dismiss();
        } catch (Exception e) {
        }
      }
    });
    confirm.setOnDismissListener(d -> onLanguageDialogDismiss(d));
    Dialog dialog = confirm.create();
    dialog.setOnShowListener(l -> onLanguageDialogShow(l));
    dialog.show();
  }

  private void updateTitle() {
    if (titleView == null) return;
    
    // Same index rule as applyLanguageFilter. A specific language shows its tally, which can
    // exceed the number of rows listed; All shows filteredApps.size(), which then equals
    // apps.size().
    int langFilterIndex = selectedIndex - 1;
    if (langFilterIndex > -1 && languages != null && langFilterIndex < languages.size()) {
      LanguageEntry lang = (LanguageEntry) languages.get(langFilterIndex);

      titleView.setText(Helper.getCountryFlagEmoji(new Locale(lang.language, lang.country)) + " " + new Locale(lang.language).getDisplayLanguage() + " (" + lang.count + ")");
    } else {
      titleView.setText(getString(StringIds.allLanguages) + " (" + filteredApps.size() + ")");
    }
  }

  private void updateEmptyView(int count) {
    if (emptyView != null) {
      // INVISIBLE rather than GONE, so the empty view keeps its layout space while the list has
      // items.
      emptyView.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
    }
  }

  @Override
  public void onAppSelected(AppObject app) {
    if (app == null || getActivity() == null) return;

    // A non-empty url takes precedence: it is logged and opened with ACTION_VIEW. Otherwise
    // packageId decides between launching the installed app and opening its store page.
    if (app.url != null && !app.url.isEmpty()) {
      Analytics.log(Analytics.AnalyticsScreen.PAGE_APPS, app.url, getContext());
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.url)));
    } else {
      String playStoreApp = "market://details?id=" + app.packageId;
      String playStoreUrl = "https://play.google.com/store/apps/details?id=" + app.packageId;
      // getLaunchIntentForPackage returns null when no launchable app with that package is
      // installed, which selects the store branch.
      Intent isInstalledApp = getActivity().getPackageManager().getLaunchIntentForPackage(app.packageId);
      if (isInstalledApp == null) {
        // Prefer the store app, fall back to the web page
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreApp)));
        } catch (ActivityNotFoundException e) {
          Uri uri = Uri.parse(playStoreUrl);
          Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(storeIntent);
        }
        Analytics.log(Analytics.AnalyticsScreen.PAGE_APPS, app.packageId, getContext());
      } else {
        Analytics.log(Analytics.AnalyticsScreen.PAGE_APPS, app.packageId, getContext());
        // The launch intent goes out through the activity, not the fragment, as in the url branch.
        isInstalledApp.addCategory(Intent.CATEGORY_LAUNCHER);
        getActivity().startActivity(isInstalledApp);
      }
    }
  }
}
