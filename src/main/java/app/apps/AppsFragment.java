/*
 * Lists the downloadable units a dictionary manager provides, filtered by a chosen language and by
 * search text, and lets the user open, download, remove or set as default each one. The manager
 * reloads the list and reports update checks back through its listener callbacks, and every reload
 * runs loadAppUnits, buildLanguageGroups and filterAndSortUnits in that order. A download goes
 * through a storage permission check, a FileDownloader task and a password-protected zip
 * extraction into the app's database folder, with a single progress dialog reused for both stages.
 * The visible list is rebuilt in place and handed to the adapter, so the header and empty view
 * follow it.
 */
package app.apps;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.Manager;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnitType;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.LocaleObj;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import app.dictionary.AppContextHolder;
import app.dictionary.AppUnitAdapter;
import app.dictionary.LocaleUtils;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ads.AdConsent;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

import analytics.Analytics;

import ui.ProgressDialogFragment;

import storage.StorageUtils;

public class AppsFragment extends Fragment implements AppUnitAdapter.OnUnitActionListener, View.OnClickListener, Manager.DictionaryManagerListener {

    /**
     * Shared holder whose context is replaced with this fragment's context in onCreate.
     */
    private AppContextHolder appContext;
    /**
     * progressDialog covers update checks; downloadDialog is shown by startDownload and then
     * reused for extraction until dismissDownloadDialog closes it.
     */
    ProgressDialogFragment progressDialog, downloadDialog;
    /**
     * Kept so onDestroyView can cancel a running extraction.
     */
    private AsyncTask extractTask;
    private Manager dictionaryManager;
    private int downloadId;
    /**
     * LanguageGroup entries sorted by display name; entry i appears as row i + 1 in the language
     * filter dialog, because row 0 is "All".
     */
    private List languageGroups;
    private List allUnits;
    /**
     * Filtered and sorted subset of allUnits given to the adapter; filterAndSortUnits clears and
     * refills this same list rather than assigning a new one.
     */
    private List visibleUnits;
    private RecyclerView recyclerView;
    /**
     * Trimmed text from the search view; null or empty means no text filter.
     */
    private String searchQuery;
    private LinearLayout emptyView;
    private TextView headerText;
    /**
     * Dialog row index, not a languageGroups index: 0 selects all units and n selects
     * languageGroups.get(n - 1).
     */
    private int selectedLanguageIndex = 0;
    private AppUnitAdapter adapter;
    /**
     * Unit waiting for the storage permission result, so onRequestPermissionsResult can start its
     * download.
     */
    private AppUnit pendingUnit;

    /**
     * Returns at once when no dialog was created. If dismiss throws, the dialog fragment is
     * removed by a transaction committed with state loss allowed, so it does not stay on screen.
     */
    private void dismissDownloadDialog() {
        if (downloadDialog == null) return;
        try {
            downloadDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(downloadDialog).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Shows the progress dialog first, then checks free space. The dialog is dismissed again if
     * the check fails, so no download task is created.
     */
    private void startDownload(AppUnit unit) {
        if (getActivity() == null) return;

        downloadDialog = ProgressDialogFragment.newInstanceWithStyle(StringIds.downloading, -1, 1, true);
        downloadDialog.show(getActivity().getSupportFragmentManager(), "file_download_dialog_fragment");
        downloadDialog.setCancelListener((dialog, which) -> cancelDownload(dialog, which));
        // The URL template from AppUtils gets the unit id through String.format, so it must hold
        // one placeholder for it.
        String fromUrl = String.format(AppUtils.getAppUnitsFileUrl(getContext()), unit.getUid());

        // Passed with the directory flag set in setPath, so this is a folder and the downloader
        // chooses the file name inside it.
        String destinationFolder = StorageUtils.getRootDirectory() + File.separator + "tmpdir1";
        // Room is needed for the archive plus the extracted database, since both exist on disk
        // while extraction runs.
        long destinationSize = unit.getSize() + unit.getActualSize();
        if (StorageUtils.getAvailableSpace(StorageUtils.getRootDirectory()) < destinationSize) {
            dismissDownloadDialog();
            Toast.makeText(getContext(), StringIds.not_enough_space, Toast.LENGTH_LONG).show();
            return;
        }

        // Progress callbacks update the dialog only while it exists. completed hands the file
        // path straight to extraction. The connect and read timeouts are the downloader's own,
        // set up in MyApplication.
        BaseDownloadTask task = FileDownloader.getImpl()
                .create(fromUrl)
                .setPath(destinationFolder, true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    // Sets the dialog's maximum to the size the server reports, so later progress
                    // values fill it proportionally.
                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                        if (downloadDialog != null) {
                            downloadDialog.setMaxProgress(totalBytes);
                        }
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int currentProgress, int totalProgress) {
                        if (downloadDialog != null) {
                            // Shows a text such as "1.2 MB/4.0 MB" built from the byte counts,
                            // alongside the bar value.
                            downloadDialog.setProgressFormat(Helper.formatFileSize(currentProgress) + "/" + Helper.formatFileSize(totalProgress));
                            downloadDialog.setProgressValue(currentProgress);
                        }
                    }

                    // Reached through pauseAll, which both the dialog's cancel button and
                    // onDestroyView call.
                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        dismissDownloadDialog();
                        // A pause from onDestroyView arrives once the fragment is detached.
                        if (getContext() != null)
                            Toast.makeText(getContext(), StringIds.download_cancelled, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        dismissDownloadDialog();
                        // The toast joins the exception message and the task's error cause,
                        // separated by "---", with an empty cause part when there is none.
                        Toast.makeText(getContext(), e.getMessage() + "---" + (task.getErrorCause() != null ? task.getErrorCause().getMessage() : ""), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }

                    // Hands off to extraction, which keeps the same downloadDialog open and
                    // repurposes it.
                    @Override
                    protected void completed(BaseDownloadTask task) {
                        extractDatabase(unit, task.getTargetFilePath());
                    }
                });
        // downloadId is set only when the downloader returns a task. Cancelling goes through
        // pauseAll, not this id.
        if (task != null) {
            downloadId = task.start();
        }
    }

    /**
     * Rebuilds visibleUnits in four steps: language filter, order keys, sort, then text search.
     * Searching after the sort keeps the matches in sorted order. It also refreshes the adapter
     * and header, but not the empty view.
     */
    private void filterAndSortUnits() {
        // Converts the dialog row into a group index; row 0 gives -1, which falls through to the
        // unfiltered branch.
        int languageItemIndex = selectedLanguageIndex - 1;
        visibleUnits.clear();

        // An index past the end, for example after a reload leaves fewer groups, also shows every
        // unit.
        if (languageItemIndex > -1 && languageGroups != null && languageItemIndex < languageGroups.size()) {
            LanguageGroup activeLanguage = (LanguageGroup) languageGroups.get(languageItemIndex);

            for (Object item : allUnits) {
                AppUnit unit = (AppUnit) item;

                // A unit matches when its source language (key "1") or target language (key "2")
                // resolves to the group's language code, compared case-insensitively.
                if (unit.language != null) {
                    String sourcelanguage = unit.language.getData("1");
                    if (sourcelanguage != null && !sourcelanguage.isEmpty()) {
                        String sourcelanguageCode = AppLanguage.getLanguageCode(sourcelanguage);
                        if (sourcelanguageCode.toLowerCase(Locale.ENGLISH).equals(activeLanguage.languageCode.toLowerCase(Locale.ENGLISH))) {
                            visibleUnits.add(unit);
                            // Skips the target check so a unit whose source and target both match
                            // is added only once.
                            continue;
                        }
                    }
                }

                if (unit.language != null) {
                    String targetlanguage = unit.language.getData("2");
                    if (targetlanguage != null && !targetlanguage.isEmpty()) {
                        String targetlanguageCode = AppLanguage.getLanguageCode(targetlanguage);
                        if (targetlanguageCode.toLowerCase(Locale.ENGLISH).equals(activeLanguage.languageCode.toLowerCase(Locale.ENGLISH))) {
                            visibleUnits.add(unit);
                        }
                    }
                }
            }

        } else if (allUnits != null) {
            visibleUnits.addAll(allUnits);
        }

        // Every unit first gets its list position as its key; pinned and installed units then get
        // negative keys so they sort ahead of the others.
        int order = 0;
        // Installed units take -500, -499, and so on in list order. With units A (not installed),
        // B (installed) and C (pinned at timestamp 100), the keys are 0, -500 and -100, so the
        // order is B, C, A.
        int installedOrder = -500;
        for (Object item : visibleUnits) {
            AppUnit unit = (AppUnit) item;

            unit.orderId = order;
            order++;
            unit.isInstalled = AppUnitUtils.isInstalledAndAvailable(unit.getUid(), getContext());
            int pinnedTimestamp = AppUnitUtils.getPinnedTimeStamp(unit.getUid(), getContext());
            // A pinned unit's key is its negated pin timestamp, so a later pin sorts first; the
            // continue keeps the installed key from overriding it.
            if (pinnedTimestamp > 0) {
                unit.orderId = pinnedTimestamp * -1;
                continue;
            }
            if (unit.isInstalled) {
                unit.orderId = installedOrder;
                installedOrder++;
            }
        }

        // The active unit gets the lowest key of all, so it heads the list whatever its pin or
        // install state.
        AppUnit activeUnit = DictionaryConfiguration.getActiveAppUnit(getContext());
        if (activeUnit != null) {
            for (Object item : visibleUnits) {
                AppUnit unit = (AppUnit) item;
                if (unit.getUid().equals(activeUnit.getUid())) {
                    unit.orderId = -2000000000;
                    break;
                }
            }
        }

        // Collections.sort is stable, so units with equal keys keep their relative order.
        Collections.sort(visibleUnits, (unit1, unit2) -> compareByOrderId((AppUnit) unit1, (AppUnit) unit2));

        Log.v("devlog", "devlog: search: 1");
        // A unit matches when the query appears in any localized title, any localized information
        // text, the keyword or the uid. Both sides are lowercased with the English locale.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            Log.v("devlog", "devlog: search: 1: " + searchQuery);
            List filteredList = new ArrayList();
            for (Object item : visibleUnits) {
                AppUnit unit = (AppUnit) item;

                boolean isMatch = false;
                if (unit.getTitle() != null) {
                    for (LocaleObj titlesLng : unit.getTitle().list) {
                        if (titlesLng.data != null && titlesLng.data.toLowerCase(Locale.ENGLISH).contains(searchQuery.toLowerCase(Locale.ENGLISH))) {
                            isMatch = true;
                            break;
                        }
                    }
                }

                if (!isMatch && unit.getInformation() != null) {
                    for (LocaleObj informationLng : unit.getInformation().list) {
                        if (informationLng.data != null && informationLng.data.toLowerCase(Locale.ENGLISH).contains(searchQuery.toLowerCase(Locale.ENGLISH))) {
                            isMatch = true;
                            break;
                        }
                    }
                }

                if (!isMatch && unit.keyword != null && unit.keyword.toLowerCase(Locale.ENGLISH).contains(searchQuery.toLowerCase(Locale.ENGLISH))) {
                    isMatch = true;
                }

                if (!isMatch && unit.getUid().toLowerCase(Locale.ENGLISH).contains(searchQuery.toLowerCase(Locale.ENGLISH))) {
                    isMatch = true;
                }

                if (isMatch) {
                    filteredList.add(unit);
                }
            }

            // Refilled in place so that visibleUnits keeps pointing at the same list object.
            visibleUnits.clear();
            visibleUnits.addAll(filteredList);
        }

        if (adapter != null) {
            adapter.update();
        }
        updateHeaderText();
    }

    /**
     * Pauses every FileDownloader task, not only this fragment's; the downloader's paused callback
     * then dismisses the dialog.
     */
    private static void cancelDownload(DialogInterface dialog, int which) {
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * Ascending by orderId; equal keys compare equal, so the sort keeps their list order.
     */
    private static int compareByOrderId(AppUnit unit1, AppUnit unit2) {
        return Integer.compare(unit1.orderId, unit2.orderId);
    }

    /**
     * Orders groups by display name, ignoring case.
     */
    private static int compareByLanguageName(LanguageGroup group1, LanguageGroup group2) {
        return group1.displayName.compareToIgnoreCase(group2.displayName);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.submit_idea_button) {
            Helper.sendFeedbackEmail(getContext());
            Analytics.log(Analytics.AnalyticsScreen.PAGE_APPS, Analytics.Action.SUBMIT_IDEA, getContext());
        } else if (view.getId() == IdRes.language_filter_button) {
            showLanguageFilterDialog();
        }
    }

    /**
     * Button clicks come from the two buttons wired in onCreateView: one sends a feedback email
     * and logs the event, the other opens the language filter dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = AppContextHolder.getInstance();
        // Replaces the shared holder's context with this fragment's context.
        appContext.context = getContext();
        // Must exist before filterAndSortUnits below, which clears it.
        visibleUnits = new ArrayList();
        dictionaryManager = Manager.getInstance(getContext());
        dictionaryManager.setListener(this);

        // init ads
        AdConsent.prepare(getContext());
        // Ads and the manager's update both start only after consent is gathered, in this
        // callback.
        AdConsent.gatherConsent(getActivity(), new AdConsent.ConsentCallback() {
            @Override
            public void onConsentGathered(boolean didAcceptAds) {
                MobileAds.initialize(getContext());
                MobileAds.setAppVolume(0.5f);
                dictionaryManager.initializeAndUpdate(false);
            }
        });

        // The first filterAndSortUnits runs before the adapter exists, so its adapter.update is
        // skipped; the adapter is built from the list already filtered and sorted.
        loadAppUnits();
        buildLanguageGroups();
        filterAndSortUnits();
        adapter = new AppUnitAdapter(getActivity(), visibleUnits);
        adapter.setListener(this);

        updateEmptyView(visibleUnits.size());
    }

    /**
     * Adds the menu and connects the search view when the menu has a search item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_apps, menu);
        super.onCreateOptionsMenu(menu, inflater);
        if (menu.findItem(IdRes.action_search) == null) {
            return;
        }
        SearchView searchView = (SearchView) menu.findItem(IdRes.action_search).getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.v("devlog", "devlog: new text: " + newText);
                    // Each keystroke refilters the list at once; surrounding spaces are dropped,
                    // so a query of only spaces clears the text filter.
                    searchQuery = newText.trim();
                    filterAndSortUnits();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting adds nothing, since filtering already happened on each change;
                    // returning true marks the event handled.
                    return true;
                }
            });
        }
    }

    /**
     * Binds the views, tints both icons with the primary color and attaches the adapter built in
     * onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_apps, container, false);
        emptyView = (LinearLayout) rootView.findViewById(IdRes.empty_view);
        recyclerView = (RecyclerView) rootView.findViewById(IdRes.recycler_view);
        headerText = (TextView) rootView.findViewById(IdRes.header_text);
        ((ImageView) rootView.findViewById(IdRes.header_icon)).setColorFilter(AppUtils.getPrimaryColor(getActivity()));
        ((ImageView) rootView.findViewById(IdRes.footer_icon)).setColorFilter(AppUtils.getPrimaryColor(getActivity()));

        rootView.findViewById(IdRes.submit_idea_button).setOnClickListener(this);
        rootView.findViewById(IdRes.language_filter_button).setOnClickListener(this);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        // Repeated here because the calls in onCreate ran while headerText and emptyView were
        // still null.
        updateHeaderText();
        updateEmptyView(visibleUnits.size());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the view cancels any running download or extraction. Their callbacks would
        // otherwise refer to a detached fragment.
        FileDownloader.getImpl().pauseAll();
        if (extractTask != null) extractTask.cancel(true);
    }

    /**
     * Closes the update progress dialog and maps the result to a message. Only SUCCESS reloads the
     * list and clears the cache; a result with no message shows no toast.
     */
    @Override
    public void onDictionaryManagerProcessFinished(Manager.ProcessResult result) {
        // close progress dialog
        ProgressDialogFragment.dismissSafely(progressDialog, getActivity());

        Log.v("devlog", "devlog: onDictionaryManagerProcessFinished: " + result.result);

        // The progress dialog is dismissed before this check, so it closes even when the fragment
        // has lost its activity.
        if (getActivity() == null || getActivity().getResources() == null)
            return;

        String message = null;
        if (result.result == Manager.ProcessResultEnum.ERROR) {
            message = getActivity().getResources().getString(StringIds.error_occurred);
        } else if (result.result == Manager.ProcessResultEnum.NO_INTERNET) {
            message = getActivity().getResources().getString(StringIds.no_internet);
        } else if (result.result == Manager.ProcessResultEnum.NO_NEW_APPS) {
            message = getActivity().getResources().getString(StringIds.no_new_apps);
        } else if (result.result == Manager.ProcessResultEnum.SUCCESS) {
            message = getActivity().getString(StringIds.update_completed);

            updateDataList();

            AppUtils.clearCache();
        }

        if (message != null && result.showToast && getActivity() != null) {
            final String finalMessage = message;
            // Posted with runOnUiThread so the toast shows on the main thread whichever thread
            // delivers this callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), finalMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows the "checking updates" dialog that onDictionaryManagerProcessFinished later dismisses.
     */
    @Override
    public void onDictionaryManagerProcessStarted() {
        if (getActivity() == null || getActivity().getSupportFragmentManager() == null)
            return;
        progressDialog = ProgressDialogFragment.newInstanceCancelable(-1, StringIds.checking_updates, false);
        progressDialog.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item starts an update check through updateDictionaries and logs the event.
        if (item.getItemId() == IdRes.action_refresh) {
            updateDictionaries();
            Analytics.log(Analytics.AnalyticsScreen.PAGE_APPS, Analytics.Action.REFRESH, getContext());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A denial shows either a rationale dialog that can request again or, when Android will not
     * show a rationale, a dialog that opens the app settings. Otherwise request code 1989, the
     * code used by onUnitActionSelected, starts the held download.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Permission was denied.
            if (shouldShowRequestPermissionRationale(permissions[0])) {
                // Provide an additional rationale to the user in an AlertDialog
                if (getContext() == null) return;
                // The positive button only closes the dialog; the negative button requests the
                // permission again with the same request code.
                new MaterialAlertDialogBuilder(getContext())
                        .setTitle(StringIds.permission_rationale_title)
                        .setMessage(StringIds.permission_rationale_message)
                        .setPositiveButton(StringIds.permission_rationale_dismiss, (dialog, which) -> ignoreDialogClick(dialog, which))
                        .setNegativeButton(StringIds.permission_rationale_retry, (dialog, which) -> requestStoragePermissionAgain(permissions, requestCode, dialog, which))
                        .create().show();
            } else {
                if (getContext() == null) return;
                new MaterialAlertDialogBuilder(getContext())
                        .setTitle(StringIds.permission_denied_title)
                        .setMessage(StringIds.permission_denied_message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> openAppSettings(dialog, which))
                        .create().show();
            }
            return;
        }
        Log.v("devlog", "devlog: granted: " + requestCode);
        if (requestCode == 1989) {
            startDownload(pendingUnit);
        }
    }

    /**
     * Stores the flag that onUnitOpened reads, so the import policy appears once, and then
     * continues to the options dialog.
     */
    private void onImportPolicyAccepted(AppUnit unit, DialogInterface dialog, int which) {
        AppUtils.saveFilterPreference(getContext(), "import_database_policy_showed", Boolean.TRUE);
        showUnitOptionsDialog(unit);
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    /**
     * Asks again for only the first permission of the denied request.
     */
    private void requestStoragePermissionAgain(String[] permissions, int requestCode, DialogInterface dialog, int which) {
        if (getActivity() != null)
            requestPermissions(new String[]{permissions[0]}, requestCode);
    }

    /**
     * Opens this app's details page in the system settings, built from a "package:" URI.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        if (getActivity() != null) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * which is the dialog row, so 0 means all languages. The header and empty view are updated
     * here as well, since filterAndSortUnits leaves the empty view alone.
     */
    private void onLanguageSelected(DialogInterface dialog, int which) {
        selectedLanguageIndex = which;

        filterAndSortUnits();
        updateHeaderText();
        updateEmptyView(visibleUnits.size());

        try {
            dialog.dismiss();
        } catch (Exception ex) {
        }
    }

    /**
     * which is the row of the options dialog, listed as open, download, remove and set as default.
     */
    private void onUnitActionSelected(AppUnit unit, DialogInterface dialog, int which) {
        if (which == 0) {
            launchDictionary(unit);
        } else if (which == 1) {
            pendingUnit = unit;
            // The unit is stored first so the permission callback can start the same download once
            // access is granted.
            if (StorageUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startDownload(pendingUnit);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1989);
            }
        } else if (which == 2) {
            // The list reloads only when a database file was actually deleted.
            if (uninstallDatabase(unit)) {
                updateDataList();
            }
        } else if (which == 3) {
            // Set as default works as a toggle: choosing the current default replaces it with a
            // unit built from an empty id.
            AppUnit defaultUnit = DictionaryConfiguration.getDefaultAppUnit(getContext());
            if (unit.getUid().equals(defaultUnit.getUid())) {
                DictionaryConfiguration.setDefaultAppUnit(getContext(), new AppUnit(""));
            } else {
                DictionaryConfiguration.setDefaultAppUnit(getContext(), unit);
            }
        }
    }

    /**
     * Clears the cache, makes the unit the active dictionary, then restarts MainActivity and
     * finishes this host activity.
     */
    private void launchDictionary(AppUnit unit) {
        AppUtils.clearCache();
        DictionaryConfiguration.init(getContext(), unit);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP together with the recreate_activity extra lets the main screen be rebuilt for
        // the new dictionary.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("recreate_activity", true);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Toggles the pin state stored for the unit and re-sorts, so the unit moves according to its
     * new order key.
     */
    @Override
    public void onPinRequested(AppUnit unit) {
        if (unit == null || getActivity() == null) return;
        AppUnitUtils.updatePinStatus(unit.getUid(), getContext());
        filterAndSortUnits();
        adapter.update();
    }

    /**
     * App units open an external URL when they have one, else the installed app, else its store
     * page. Database units show the import policy once before the options dialog.
     */
    @Override
    public void onUnitOpened(AppUnit unit) {
        if (unit == null || getActivity() == null) return;
        if (unit.getType() == AppUnitType.AndroidApplication
                || unit.getType() == AppUnitType.IosApplication) {
            if (unit.external_url != null && !unit.external_url.isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(unit.external_url));
                startActivity(browserIntent);
            } else if (unit.getPackageId() != null) {
                String appUrl = "market://details?id=" + unit.getPackageId();
                String webUrl = "https://play.google.com/store/apps/details?id=" + unit.getPackageId();

                PackageManager manager = getActivity().getPackageManager();
                // A launch intent exists only when the package is installed on this device.
                Intent appIntent = manager.getLaunchIntentForPackage(unit.getPackageId());

                if (appIntent != null) {
                    appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    getActivity().startActivity(appIntent);
                } else {
                    // market: URIs need a store app; when none can handle them, the web store page
                    // is opened.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
                    }
                }
            }

        } else if (unit.getType() == AppUnitType.DictionaryDatabase) {
            // Defaults to false, so the policy dialog is shown until onImportPolicyAccepted saves
            // true.
            boolean importDatabasePolicyShowed = (Boolean) AppUtils.getPreferenceValue(getContext(), "import_database_policy_showed", Boolean.FALSE);
            if (!importDatabasePolicyShowed) {
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());
                dialogBuilder.setMessage(StringIds.import_database_policy);
                dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> onImportPolicyAccepted(unit, dialog, which));
                dialogBuilder.create().show();
            } else {
                showUnitOptionsDialog(unit);
            }
        }
    }

    /**
     * Reads the unit list from the manager; it may be null, which buildLanguageGroups and
     * filterAndSortUnits both accept.
     */
    private void loadAppUnits() {
        allUnits = dictionaryManager.getAppUnitObjects();
    }

    /**
     * Counts units per language over both source and target codes. A unit whose source and target
     * share a language adds 2 to that group.
     */
    private void buildLanguageGroups() {
        languageGroups = new ArrayList();
        if (allUnits == null) return;

        for (Object item : allUnits) {
            AppUnit unit = (AppUnit) item;

            if (unit.language == null) continue;

            String sourceLanguage = unit.language.getData("1");
            String targetLanguage = unit.language.getData("2");

            if (sourceLanguage != null && !sourceLanguage.isEmpty()) {
                // The one-argument constructor builds only a lookup key; contains and indexOf
                // match on languageCode alone, so "en-US" and "en-GB" share one group that keeps
                // the country of the first code seen.
                if (languageGroups.contains(new LanguageGroup(sourceLanguage))) {
                    ((LanguageGroup) languageGroups.get(languageGroups.indexOf(new LanguageGroup(sourceLanguage)))).count++;
                } else {
                    // A new group starts at count 1 and takes its display name in the app's
                    // locale.
                    languageGroups.add(new LanguageGroup(sourceLanguage, getContext()));
                }
            }

            if (targetLanguage != null && !targetLanguage.isEmpty()) {
                if (languageGroups.contains(new LanguageGroup(targetLanguage))) {
                    ((LanguageGroup) languageGroups.get(languageGroups.indexOf(new LanguageGroup(targetLanguage)))).count++;
                } else {
                    languageGroups.add(new LanguageGroup(targetLanguage, getContext()));
                }
            }
        }

        // Sorting changes the group positions, so selectedLanguageIndex is only meaningful for the
        // order produced here.
        Collections.sort(languageGroups, (group1, group2) -> compareByLanguageName((LanguageGroup) group1, (LanguageGroup) group2));
    }

    /**
     * Builds one row for "All" followed by one row per group, preselecting the current row.
     */
    private void showLanguageFilterDialog() {
        if (getContext() == null) return;
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());
        dialogBuilder.setTitle(StringIds.select_language);

        List options = new ArrayList();
        // The count on the "All" row is the current visibleUnits size, so it reflects any active
        // filter and search.
        options.add(getString(StringIds.all) + " (" + visibleUnits.size() + ")");

        for (Object item : languageGroups) {
            LanguageGroup group = (LanguageGroup) item;
            // Each row shows a flag from the group's language and country codes, the display name
            // and the unit count.
            options.add(Helper.getCountryFlagEmoji(new Locale(group.languageCode, group.countryCode)) + " " + group.displayName + " (" + group.count + ")");
        }

        dialogBuilder.setSingleChoiceItems((CharSequence[]) options.toArray(new String[0]), selectedLanguageIndex, (dialog, which) -> onLanguageSelected(dialog, which));
        dialogBuilder.create().show();
    }

    /**
     * Builds a four-row checklist whose rows are enabled or disabled according to whether the
     * unit's database file exists; only the set-as-default row keeps a check mark.
     */
    private void showUnitOptionsDialog(AppUnit unit) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());
        dialogBuilder.setTitle(unit.getTitle().getData(LocaleUtils.getLocale(getContext()).getLanguage()));
        List options = new ArrayList();
        options.add(getString(StringIds.open));
        options.add(getString(StringIds.download));
        options.add(getString(StringIds.remove));
        options.add(getString(StringIds.set_as_default));

        // Position of the default row in the options list, 3 for the list built here.
        int defaultIndex = options.indexOf(getString(StringIds.set_as_default));

        List enabledOptions = new ArrayList();
        // Open, remove and set as default need the file; download is offered only when it is
        // missing.
        Boolean installed = AppUnitUtils.isDatabaseFileAvailable(unit.getUid(), getContext());
        enabledOptions.add(installed);
        enabledOptions.add(!installed);
        enabledOptions.add(installed);
        enabledOptions.add(installed);

        dialogBuilder.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_multiple_choice, (String[]) options.toArray(new String[0])) {
            // Holds the check mark drawable taken from the first row the list builds, so the
            // default row can get it back after other rows have had theirs removed.
            Drawable checkMark = null;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof CheckedTextView) {
                    CheckedTextView checkedView = (CheckedTextView) view;
                    if (checkMark == null) {
                        checkMark = checkedView.getCheckMarkDrawable();
                    }
                    view.setEnabled((Boolean) enabledOptions.get(position));
                    if (!(Boolean) enabledOptions.get(position)) {
                        view.setOnClickListener(null);
                    }
                    // A clickable row handles its own touches, so disabled rows are made clickable
                    // to keep the list's item click, and with it the dialog handler, from firing;
                    // enabled rows stay non-clickable so taps reach the list.
                    view.setClickable(!(Boolean) enabledOptions.get(position));

                    // Dropping the background removes the pressed highlight from the rows.
                    checkedView.setBackground(null);
                    if (position == defaultIndex) {
                        checkedView.setCheckMarkDrawable(checkMark);
                        checkedView.setChecked(unit.getUid().equals(DictionaryConfiguration.getDefaultAppUnit(getContext()).getUid()));
                    } else {
                        checkedView.setCheckMarkDrawable(null);
                    }
                }
                return view;
            }
        }, (dialog, which) -> onUnitActionSelected(unit, dialog, which));

        AlertDialog dialog = dialogBuilder.create();
        ListView listView = dialog.getListView();
        listView.setItemsCanFocus(false);
        // Multiple choice mode makes the list hold a checked state per row, which drives the
        // default row's check mark.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        dialog.show();
        // The list applies its own check states (cleared when show sets its adapter) to the rows it
        // lays out, so the default is checked there.
        listView.setItemChecked(defaultIndex, unit.getUid().equals(DictionaryConfiguration.getDefaultAppUnit(getContext()).getUid()));
    }

    /**
     * Runs on the downloader's completion callback and reuses downloadDialog, which must still be
     * showing, for extraction progress measured against the unit's extracted size.
     */
    private void extractDatabase(final AppUnit unit, final String zipFilePath) {
        downloadDialog.setProgressFormat(Helper.formatFileSize(0L) + "/" + Helper.formatFileSize(unit.getActualSize()));
        downloadDialog.setMaxProgress(unit.getActualSize());
        downloadDialog.setDialogTitle(getString(StringIds.please_wait));

        // Extraction runs in an AsyncTask; the result codes are 0 for success, -1 for an invalid
        // zip, -2 for no entries, -3 for a wrong password, -4 for other zip errors, -5 for a
        // missing file and -6 for other I/O errors.
        extractTask = new AsyncTask() {
            // Last whole percentage sent to the dialog, so repeated values are skipped.
            long lastPercent;

            private void openUnitAfterInstall(AppUnit unit, DialogInterface dialog, int which) {
                launchDictionary(unit);
            }

            // params is not read; the archive path and unit come from the enclosing method.
            protected Integer extractInBackground(String[] params) {
                byte[] byteBuff = new byte[4096];
                ZipFile archive = new ZipFile(zipFilePath);
                if (!archive.isValidZipFile()) {
                    return -1;
                }

                try {
                    // fKey is the unit id and sKey the decimal text of the unit's packed size.
                    final String fKey = unit.getUid();
                    final String sKey = String.valueOf(unit.getSize());

                    // the archive password is derived from the unit id and its size
                    String key = "";
                    // Each pass appends one character of fKey and one of sKey, picked by the
                    // current key length modulo each source length. The loop stops once the key is
                    // at least 17 characters longer than fKey, so an id of 10 characters gives a
                    // key of 28.
                    do {
                        key = key + fKey.charAt(key.length() % fKey.length()) + sKey.charAt(key.length() % sKey.length());
                    } while (key.length() - fKey.length() < 17);

                    String pKey = "";
                    // Each pass appends three characters: one from sKey, one from fKey and another
                    // from sKey, picked the same way. It stops at a length of at least fKey length
                    // + 17, so a 10-character id gives 27.
                    do {
                        pKey = pKey + sKey.charAt(pKey.length() % sKey.length()) + fKey.charAt(pKey.length() % fKey.length()) + sKey.charAt(pKey.length() % sKey.length());
                    } while (pKey.length() - fKey.length() < 17);

                    // The password is both parts joined, in that order.
                    char[] keys = (key + pKey).toCharArray();

                    // The database goes to the app's database folder as <uid>.db, the same path
                    // uninstallDatabase deletes.
                    File outputFile = getContext().getDatabasePath(unit.getUid() + ".db");
                    if (archive.getFileHeaders().isEmpty()) {
                        return -2;
                    }
                    InputStream fileInputStream = new FileInputStream(new File(zipFilePath));
                    // The stream decrypts with the derived password; a wrong one surfaces as a
                    // ZipException typed WRONG_PASSWORD.
                    ZipInputStream inputStream = new ZipInputStream(fileInputStream, keys);

                    long bytesRead = 0;
                    while (inputStream.getNextEntry() != null) {
                        // Every entry is written to the same database path, opened anew for each
                        // entry, while bytesRead keeps counting across all entries.
                        OutputStream outputStream = new FileOutputStream(outputFile);
                        int entryRead;
                        while ((entryRead = inputStream.read(byteBuff)) != -1) {
                            outputStream.write(byteBuff, 0, entryRead);
                            bytesRead += entryRead;
                            // Publishes after each read of up to 4096 bytes; onExtractProgress
                            // limits how often the dialog actually changes.
                            publishProgress(new Long[]{bytesRead});
                        }
                        outputStream.flush();
                        outputStream.close();
                    }
                    inputStream.close();
                    fileInputStream.close();
                } catch (ZipException zipException) {
                    zipException.printStackTrace();
                    if (zipException.getType() == ZipException.Type.WRONG_PASSWORD) {
                        return -3;
                    }
                    return -4;
                } catch (FileNotFoundException fileNotFoundException) {
                    fileNotFoundException.printStackTrace();
                    return -5;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    return -6;
                }

                // 0 marks success; onExtractFinished tests for exactly this value.
                return 0;
            }

            // Closes the dialog on every result; on success it marks the unit installed, reloads
            // the list and offers to open it, otherwise it shows the numeric code.
            protected void onExtractFinished(Integer result) {
                dismissDownloadDialog();
                if (result.intValue() == 0) {
                    AppUnitUtils.setInstalled(unit.getUid(), true, getContext());
                    updateDataList();
                    new MaterialAlertDialogBuilder(getContext())
                            .setMessage(StringIds.install_completed)
                            .setPositiveButton(getString(StringIds.open), (dialog, which) -> openUnitAfterInstall(unit, dialog, which))
                            .setNegativeButton(android.R.string.ok, null).show();

                } else {
                    new MaterialAlertDialogBuilder(getContext())
                            .setMessage(getString(StringIds.error_occurred) + " (Code: " + result + ")")
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }

            // Adapts the raw AsyncTask signature by copying the Object[] params into a String[].
            @Override
            protected Object doInBackground(Object[] params) {
                return extractInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
            }

            // Turns the running byte count into a whole percentage of the extracted size. For a
            // 10,000,000-byte database, 1,228,800 bytes read gives 12, and the dialog changes only
            // when this value rises above the last one shown.
            protected void onExtractProgress(Long[] values) {
                super.onProgressUpdate(values);
                long percent = values[0] * 100 / unit.getActualSize();
                if (percent > lastPercent) {
                    if (downloadDialog != null) {
                        downloadDialog.setProgressFormat(Helper.formatFileSize(values[0]) + "/" + Helper.formatFileSize(unit.getActualSize()));
                        downloadDialog.setProgressValue((int) values[0].longValue());
                    }
                    lastPercent = percent;
                }
            }

            // Runs on the main thread once extraction returns, passing its Integer code on.
            @Override
            protected void onPostExecute(Object result) {
                onExtractFinished((Integer) result);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                onExtractProgress((Long[]) values);
            }
        }.execute(new String[]{""});
    }

    /**
     * Reports true only when the database file existed and Android deleted it; only then is the
     * unit marked as not installed.
     */
    private boolean uninstallDatabase(AppUnit unit) {
        if (getContext() == null) return false;
        File databaseFile = getContext().getDatabasePath(unit.getUid() + ".db");
        if (databaseFile.exists() && getContext().deleteDatabase(unit.getUid() + ".db")) {
            AppUnitUtils.setInstalled(unit.getUid(), false, getContext());
            return true;
        }

        return false;
    }

    /**
     * Starts a manager update only when none is running; otherwise it just tells the user one is
     * in progress.
     */
    private void updateDictionaries() {
        if (!dictionaryManager.isRunning()) {
            Toast.makeText(getActivity(), StringIds.please_wait, Toast.LENGTH_SHORT).show();
            dictionaryManager.initializeAndUpdate(true);
        } else {
            Toast.makeText(getActivity(), StringIds.update_in_progress, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads everything from the manager, keeping the language choice and search text; a choice
     * that is out of range after the reload falls back to all units.
     */
    private void updateDataList() {
        Log.v("devlog", "devlog: updateDataList: " + visibleUnits.size());

        loadAppUnits();
        buildLanguageGroups();
        filterAndSortUnits();
        updateEmptyView(visibleUnits.size());
        adapter.update();
    }

    /**
     * The header shows the chosen language with flag and count, or "All" with the visible count.
     * It uses the same range check as filterAndSortUnits, so both treat an out-of-range index as
     * all units.
     */
    private void updateHeaderText() {
        if (headerText == null) return;
        int languageIndex = selectedLanguageIndex - 1;

        if (languageIndex > -1 && languageGroups != null && languageIndex < languageGroups.size()) {
            LanguageGroup group = (LanguageGroup) languageGroups.get(languageIndex);
            // The language name here is rendered in the device's default locale, unlike the group
            // displayName shown in the dialog.
            headerText.setText(Helper.getCountryFlagEmoji(new Locale(group.languageCode, group.countryCode)) + " " + new Locale(group.languageCode).getDisplayLanguage() + " (" + group.count + ")");
        } else {
            headerText.setText(getString(StringIds.all) + " (" + visibleUnits.size() + ")");
        }
    }

    /**
     * INVISIBLE keeps the empty view's space in the layout when there are units; it becomes
     * visible only when the count is 0.
     */
    private void updateEmptyView(int itemCount) {
        if (emptyView == null) return;
        emptyView.setVisibility((itemCount > 0) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Groups units by language. Equality and hash use languageCode only, so codes with different
     * country parts collapse into one group.
     */
    public static class LanguageGroup {
        /**
         * The full code as given, such as "en-US".
         */
        String code;
        String displayName;
        String languageCode;
        String countryCode;
        int count;

        /**
         * Used when adding a group: it overrides the display name with one rendered in the app's
         * locale.
         */
        LanguageGroup(String languageCode, Context cntx) {
            this(languageCode);
            this.displayName = new Locale(this.languageCode).getDisplayLanguage(LocaleUtils.getLocale(cntx));
        }

        /**
         * Used on its own only as a lookup key for contains and indexOf.
         */
        LanguageGroup(String languageCode) {
            this.code = languageCode;
            // Part before the first hyphen: "en-US" gives "en", and "fr" stays "fr".
            this.languageCode = languageCode.split("-")[0];
            // Part after the first hyphen, or the language part again when there is no hyphen, so
            // "fr" gives the locale fr_FR for the flag.
            this.countryCode = languageCode.split("-").length > 1 ? languageCode.split("-")[1] : languageCode.split("-")[0];
            this.displayName = new Locale(this.languageCode).getDisplayLanguage();
            // Starts at 1 because the group is created for the unit that first names the language.
            count = 1;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            LanguageGroup group = (LanguageGroup) object;
            return languageCode.equals(group.languageCode);
        }

        @Override
        public int hashCode() {
            return languageCode.hashCode();
        }
    }
}
