/*
 * Shows a full-screen dialog whose preference screen backs up and restores the app's user data,
 * either to a document the user picks or to Firebase Storage under the signed-in user's id. A
 * backup is the JSON export of an AppDatabaseHelper, gzip-compressed and written as one line; a
 * restore reads that line back and passes it to importBackup. Work over several units, accounts or
 * downloads is chained through callbacks that call the same method again with index + 1 until the
 * list ends, then call one completion. The static appContext and currentActivity are shared by the
 * dialog, the preference fragment and the background tasks, and dismissedFlag carries a progress
 * dialog's cancel into a restore that is already running.
 */
package app.bravolor.description;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.PreferencesProvider;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.Manager;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.LocaleObj;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import analytics.Analytics;
import app.dictionary.LocaleUtils;
import app.resources.ColorRes;
import app.resources.R;
import backup.BackupAlarms;
import backup.ResultCallback;
import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.ProgressDialogFragment;

/**
 * Full-screen dialog hosting BackupPreferences. appContext is captured in onCreate and read
 * statically by the helpers and background tasks. currentActivity is the host activity, set in
 * onCreate and by BackupPreferences when it is created; several flows return early or drop
 * progress updates when it is null.
 */
public class BackupDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Static so that the static upload and file helpers and the AsyncTasks, which hold no
     * fragment, can reach a Context through getAppContext. onCreate stores the fragment's context;
     * onCreatePreferences, backupUnitsInOrder and uploadAllUnits store an application context, so
     * whichever ran last decides the value.
     */
    private static Context appContext;
    /**
     * Besides the roles in the class comment, it is the Context for the restart alerts, for the
     * error strings in the old-apps flow and for AppUtils.setAppRestored, which readBackupFile
     * calls from its background thread.
     */
    public static AppCompatActivity currentActivity;
    private FirebaseAuth auth;
    private FirebaseStorage storage;
    private StorageReference storageRef;
    private AppDatabaseHelper backupManager;
    public String lastMessage = "";

    /**
     * Package-private accessor for the shared context. It returns null until onCreate,
     * onCreatePreferences or one of the static batch methods has stored a context, and every
     * helper that calls it depends on one of those having run first.
     */
    static Context getAppContext() {
        return appContext;
    }

    /**
     * Closes only this dialog and leaves the host activity running, unlike closeAndFinish. It is
     * reached from the close button, so the fragment is showing its dialog at that point.
     */
    private void dismissDialog() {
        getDialog().dismiss();
    }

    /**
     * Button handler for the restart-required alert in onCreateView: it dismisses the alert and
     * then finishes the host activity, so the user has to start the app again.
     */
    private void closeAndFinish(DialogInterface dialog, int which) {
        dialog.dismiss();
        getActivity().finish();
    }

    /**
     * The arguments bundle carries no values. The fragment reads nothing from it, and onCreate
     * fetches the Firebase handles and the context by itself.
     */
    public static BackupDialog newInstance() {
        BackupDialog dialog = new BackupDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Only the close button registers this listener, in onCreateView; clicks from any other view
     * id fall through and do nothing.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.idClose) {
            dismissDialog();
        }

    }

    /**
     * The fragment lifecycle runs this before onCreateDialog and onCreateView, so the Firebase
     * handles, the static appContext and currentActivity are set before the child preference
     * fragment is added and before auth is checked.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.auth = FirebaseAuth.getInstance();
        this.storage = FirebaseStorage.getInstance();
        this.storageRef = this.storage.getReference();
        // This stores the fragment's own context; BackupPreferences replaces it with the
        // application context when its preferences are created.
        appContext = this.getContext();
        // Opens the helper with a null second argument, the same call this file makes wherever it
        // restores into the default database.
        this.backupManager = AppDatabaseHelper.getInstance(appContext, null);
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity, so
        // this dialog must be shown from one.
        currentActivity = (AppCompatActivity) getActivity();
    }

    /**
     * Builds a plain Dialog with a transparent window, so the layout inflated in onCreateView
     * supplies everything that is visible. A touch outside the content closes it.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getActivity().getLayoutInflater().inflate(R.layout.dialog_backup, null);
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        // The enter and exit animations are taken from the DialogAnimation style.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout provides the close button and the container that receives the preference
        // fragment.
        View rootView = inflater.inflate(R.layout.dialog_backup, container, false);
        rootView.findViewById(R.id.idClose).setOnClickListener(this);
        // The preference screen is added through the child fragment manager, so it lives inside
        // this dialog and is removed with it.
        getChildFragmentManager().beginTransaction().add(R.id.idFragmentContainer, new BackupPreferences()).commit();
        // If auth is null the only choice offered is to exit: the alert cannot be cancelled and
        // its button finishes the host activity.
        if (auth == null) {
            new AlertDialog.Builder(currentActivity)
                    .setTitle(R.string.exit)
                    .setMessage(R.string.restart_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.exit, (dialog, which) -> closeAndFinish(dialog, which))
                    .create().show();
        }

        return rootView;
    }

    public void onResume() {
        super.onResume();
        // The dialog window fills the screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Animation balloon = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        balloon.setDuration(200L);
        balloon.setStartOffset(400L);
        balloon.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
    }

    /**
     * A preference screen that starts each backup or restore action from onPreferenceTreeClick and
     * carries it to the end through callbacks. Its static helpers (writeBackupFile,
     * backupUnitsInOrder, uploadBackup, uploadAllUnits) need no instance and set appContext
     * themselves if it is missing. The restore entry points reset dismissedFlag, the progress
     * dialogs' cancel listeners set it, and the import's ProgressListener and the result callbacks
     * read it.
     */
    public static class BackupPreferences extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Set in onCreatePreferences. The flows below treat a null auth or a missing current user
         * as not signed in and return before showing anything.
         */
        private FirebaseAuth auth;
        private FirebaseStorage storage;
        private StorageReference storageRef;

        /**
         * A public no-argument constructor is required so the fragment manager can recreate the
         * fragment after a configuration change or process death.
         */
        public BackupPreferences() {
        }

        /**
         * Registered as a field initializer, that is during construction, which meets the rule
         * that registerForActivityResult be called before the fragment is created. The chosen
         * document's URI goes to handleCreateResult.
         */
        ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleCreateResult);

        /**
         * Only an OK result that carries an Intent continues; if the user cancels the picker
         * nothing is written and no message appears.
         */
        private void handleCreateResult(ActivityResult result) {
            if (result.getResultCode() != Activity.RESULT_OK) {
                return;
            }
            if (result.getData() == null) {
                return;
            }
            Intent data = result.getData();
            Uri uri = data.getData();
            // The URI of the newly created document becomes the write target, so no local File is
            // involved in this path.
            this.backupToUri(uri);
        }


        /**
         * Same registration timing as createDocumentLauncher; the document the user opens goes to
         * handleOpenResult.
         */
        ActivityResultLauncher<Intent> openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), BackupDialog.BackupPreferences.this::handleOpenResult);
        /**
         * Cancel marker shared by the restore flows. The cancel listeners of the progress dialogs
         * set it to true, restoreAllFromCloud, restoreOldApps, restoreOwnFromCloud and
         * restoreBackup reset it, and isDismissed and isCancelled read it.
         */
        private boolean dismissedFlag = false;

        /**
         * Passes the opened document to restoreBackup, which checks the name before reading
         * anything; the statements after that call only log forms of the URI.
         */
        private void handleOpenResult(ActivityResult result) {
            Log.v("alex", "alex: 1");
            if (result.getResultCode() != Activity.RESULT_OK) {
                return;
            }
            if (result.getData() == null) {
                return;
            }
            Intent data = result.getData();
            Uri uri = data.getData();

            // Load and restore only if the user selected a file.
            this.restoreBackup(uri);
            Log.v("alex", "Alex: URI: " + uri);
            Logger.log("URI:0." + uri);
            Logger.log("URI:1." + uri);
            Logger.log("URI:2." + uri.getPath());
            Logger.log("URI:3." + uri.getEncodedPath());
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The switches are stored where scheduleAutoBackup and BackupAlarms read them.
            this.getPreferenceManager().setSharedPreferencesName("legacy_preferences");
            // The preference file name is set before the XML is inflated, so the switches defined
            // in it read and write the legacy_preferences file.
            this.addPreferencesFromResource(R.xml.pref_online_backup);
            // Refreshes the static activity to this fragment's host, so flows started from this
            // screen report to it; the cast needs an AppCompatActivity host.
            BackupDialog.currentActivity = (AppCompatActivity) getActivity();
            if (getContext() != null) {
                // The application context outlives this fragment, so background tasks that read
                // getAppContext do not keep the screen's context alive.
                appContext = getContext().getApplicationContext();
            }
            this.auth = FirebaseAuth.getInstance();
            this.storage = FirebaseStorage.getInstance();
            this.storageRef = this.storage.getReference();
            // Called after auth is assigned because it returns at once when auth is null. It looks
            // up the online backup category itself, so it does not depend on the title code below.
            loadCloudBackupMetadata();
            Preference backupToCloudPreference = this.findPreference("backup_to_cloud");
            Preference restoreFromCloudPreference = this.findPreference("restore_from_cloud");
            Preference restoreFromCloudOldPreference = this.findPreference("restore_from_cloud_for_old_apps");

            if (backupToCloudPreference != null) {
                // Each title joins two string resources with a slash, for example the backup and
                // upload strings become "<backup>/<upload>"; a preference missing from the XML is
                // skipped.
                backupToCloudPreference.setTitle(getString(R.string.backup) + "/" + getString(R.string.upload));
            }
            if (restoreFromCloudPreference != null) {
                restoreFromCloudPreference.setTitle(getString(R.string.download) + "/" + getString(R.string.restore));
            }
            if (restoreFromCloudOldPreference != null) {
                restoreFromCloudOldPreference.setTitle(getString(R.string.download) + "/" + getString(R.string.restore) + " (" + getString(R.string.old_apps) + ")");
            }
            // The old-apps restore is offered only when the app type is Single; for every other
            // type that preference is hidden.
            if (AppUtils.getAppType(getContext()) != AppUtils.AppType.Single){
                if (restoreFromCloudOldPreference != null) {
                    restoreFromCloudOldPreference.setVisible(false);
                }
            }
            Preference accountInfo = this.findPreference("account_info");
            // Shows the signed-in user's display name and email. Without a user, or without the
            // preference, it keeps the title from the XML.
            if (accountInfo != null && auth != null && auth.getCurrentUser() != null) {
                accountInfo.setTitle(this.auth.getCurrentUser().getDisplayName());
                accountInfo.setSummary(this.auth.getCurrentUser().getEmail());
            }

        }

        /**
         * Reports failure with a null list, so callers must check the flag before touching the
         * list.
         */
        private static void onListFailed(ListCallback cb, Exception e) {
            cb.onLoaded(false, null);
        }

        /**
         * Fills in metadata after the list has already been handed to onLoaded, then calls
         * onChanged so an open selection dialog can redraw that row with its size and time.
         */
        private static void onMetadataLoaded(BackupEntry backup, ListCallback cb, StorageReference reference, StorageMetadata storageMetadata) {
            backup.metadata = storageMetadata;
            cb.onChanged();
            Log.v("alex", "alex: getMetadata: " + reference.child("data.backup").getPath());
        }

        /**
         * A failed fetch leaves the entry's metadata null, and its row then shows an empty detail
         * line.
         */
        private static void onMetadataError(Exception e) {
            Log.v("alex", "alex: getMetadata: error:" + e.getMessage());
        }

        /**
         * Builds one entry per folder and hands the list over at once. Each folder's data.backup
         * metadata is requested in parallel and arrives later through onMetadataLoaded, so entries
         * can still lack size and time when onLoaded runs.
         */
        private static void onListLoaded(ListCallback cb, Task<ListResult> task) {
            if (task.isSuccessful() && task.getResult() != null) {
                task.getResult();
                List<BackupEntry> backups = new ArrayList<>();

                // Each prefix under first folder is a unit
                for (StorageReference prefix : task.getResult().getPrefixes()) {
                    // The folder name is used as the package id. The account stays null here;
                    // restoreAllFromCloud fills it in for the entries that match a known unit.
                    BackupEntry backup = new BackupEntry(prefix.getName(), null);
                    backups.add(backup);

                    Log.v("alex", "alex path: " + prefix.getName());

                    prefix.child("data.backup")
                            .getMetadata()
                            .addOnSuccessListener((it) -> onMetadataLoaded(backup, cb, prefix, it))
                            .addOnFailureListener((e) -> onMetadataError(e));
                }

                // A user with no folders still gets success with an empty list; the caller then
                // shows the no-backup-found message.
                cb.onLoaded(true, backups);
            } else {
                cb.onLoaded(false, null);
            }
        }

        /**
         * Lists the folders under the signed-in user's <uid>/apps/, the path uploads write and
         * downloads read. Each folder name becomes a BackupEntry's packageId, with no account
         * attached. Without a signed-in user the list fails.
         */
        private void listCloudUnits(ListCallback cb) {
            // Uses the FirebaseAuth and FirebaseStorage singletons instead of the fields of this
            // fragment.
            FirebaseAuth auth = FirebaseAuth.getInstance();
            if (auth == null || auth.getCurrentUser() == null) {
                cb.onLoaded(false, null);
                return;
            }
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // Example: uid "u1" gives the folder "u1/apps/", and each subfolder under it is named
            // after a package id.
            String rootPath = auth.getCurrentUser().getUid() + "/apps/";
            StorageReference root = storage.getReference().child(rootPath);

            root.listAll()
                    .addOnFailureListener((e) -> onListFailed(cb, e))
                    .addOnCompleteListener((it) -> onListLoaded(cb, it));
        }

        /**
         * Hands over the temp file that the download filled; what happens to the file afterwards
         * is up to the callback.
         */
        private static void onDownloadSuccess(DownloadCallback cb, File tempFile, FileDownloadTask.TaskSnapshot taskSnapshot) {
            cb.onFileReady(tempFile);
        }

        private static void onDownloadFailure(DownloadCallback cb, Exception e) {
            cb.onFailure(e);
        }

        /**
         * Forwards the byte counts exactly as the snapshot reports them; the receiver computes any
         * percentage.
         */
        private static void onDownloadProgress(DownloadCallback cb, FileDownloadTask.TaskSnapshot taskSnapshot) {
            cb.onProgress(taskSnapshot.getBytesTransferred(), taskSnapshot.getTotalByteCount());
        }

        /**
         * Downloads one storage object into a new temp file and reports through the callback. A
         * null or empty URL selects the default bucket, any other value names a bucket;
         * firebasePath is relative to that bucket's root. If the temp file cannot be created,
         * onFailure runs right away and no download starts.
         */
        private void downloadBackupFile(String customStorageUrl, String firebasePath, DownloadCallback downloadCallback) {
            FirebaseStorage storage;

            Log.v("alex", "alex: getFileFromFirebaseStorage:" + customStorageUrl + ": " + firebasePath);

            if (customStorageUrl == null || customStorageUrl.isEmpty()) {
                storage = FirebaseStorage.getInstance();
            } else {
                storage = FirebaseStorage.getInstance(customStorageUrl);
            }

            StorageReference reference = storage.getReference(firebasePath);

            File tempFile;
            try {
                // createTempFile inserts a unique part between "temp" and ".backup" in the cache
                // directory, so consecutive downloads in a batch each get their own file.
                tempFile = File.createTempFile("temp", ".backup");
            } catch (IOException e) {
                downloadCallback.onFailure(e);
                return;
            }

            reference.getFile(tempFile)
                    .addOnSuccessListener((it) -> onDownloadSuccess(downloadCallback, tempFile, it))
                    .addOnFailureListener((e) -> onDownloadFailure(downloadCallback, e))
                    .addOnProgressListener((it) -> onDownloadProgress(downloadCallback, it));
        }

        /**
         * Restore for Single apps: lists the user's backup folders, matches each one to a known
         * AppUnit and lets the user tick which to restore. Entries whose folder matches no unit
         * are dropped. Without an activity or a signed-in user it returns silently.
         */
        private void restoreAllFromCloud() {
            // Reset first so that a cancel left over from an earlier restore does not stop this
            // one.
            dismissedFlag = false;

            if (getActivity() == null ||
                    auth == null ||
                    auth.getCurrentUser() == null) {
                return;
            }

            if (!Helper.isNetworkConnected(currentActivity)) {
                showMessage(getView(), getContext(), getString(R.string.no_internet_connection));
                return;
            }

            ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
                    R.string.please_wait, -1);

            // The cancel listener only sets dismissedFlag; the listing keeps running and the later
            // download and import steps check the flag.
            pd.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            pd.setCancelListener(this::onOnlineRestoreCancelled);

            listCloudUnits(new ListCallback() {
                // Kept in the anonymous callback so onChanged, which runs as metadata arrives, can
                // refresh the rows once the dialog exists; until then both are null and updates
                // are skipped.
                ArrayAdapter<BackupEntry> unitAdapter;
                AlertDialog dialog;

                @Override
                public void onChanged() {
                    if (dialog != null && dialog.isShowing() && unitAdapter != null) {
                        unitAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onLoaded(boolean result, List<BackupEntry> backups) {
                    // Closed before any branch, so every outcome, error, empty or success, leaves
                    // no spinner behind.
                    ProgressDialogFragment.dismissSafely(pd, getActivity());

                    if (!result) {
                        showMessage(getView(), getContext(), getString(R.string.error));
                        return;
                    }

                    // On success the list is never null, because onListLoaded always passes a new
                    // list, so only its size needs checking.
                    if (backups.size() == 0) {
                        showMessage(getView(), getContext(), getString(R.string.no_backup_found));
                        return;
                    }

                    Set<Integer> selectedSet = new HashSet<>();

                    // Try to match the backups with the app_unit list
                    List<BackupEntry> selectableApps = new ArrayList<>();

                    // The active unit, if there is one, is the entry preselected for restore.
                    AppUnit currentApp = DictionaryConfiguration.getActiveAppUnit(getContext());
                    for (BackupEntry e : backups) {
                        AppUnit unit = DictionaryConfiguration.findAppUnitByPackageId(e.packageId, getContext());

                        if (unit != null) {
                            e.appUnit = unit;
                            // Every matched entry starts as invalid and is raised below to current
                            // or installed.
                            e.status = BackupEntry.StatusInvalid;
                            // Matched entries get the signed-in user's id with no email or
                            // project; downloadEntries turns the missing project into an empty
                            // bucket URL, so these files come from the default bucket.
                            e.account = new CloudAccount(auth.getCurrentUser().getUid(), null, null);

                            // Only the active unit is preselected. Index 0 is used because
                            // StatusCurrent is the lowest status, so the sort below moves this
                            // entry to the top.
                            if (currentApp != null && unit.getUid().equals(currentApp.getUid())) {
                                e.status = BackupEntry.StatusCurrent;
                                selectedSet.add(0);
                            } else if (AppUnitUtils.isInstalledAndAvailable(unit.getUid(), getContext())) {
                                e.status = BackupEntry.StatusInstalled;
                            }

                            selectableApps.add(e);
                        }
                    }

                    // Sort by status
                    Collections.sort(selectableApps, (a, b) -> a.status - b.status);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(R.string.restoring);
                    alert.setNegativeButton(android.R.string.cancel, null);

                    // The adapter's array is a copy of selectableApps in the same sorted order, so
                    // an index in selectedSet names the same entry in both, which onUnitsChosen
                    // relies on.
                    unitAdapter = new ArrayAdapter<BackupEntry>(getContext(),
                            R.layout.item, R.id.idName, selectableApps.toArray(new BackupEntry[0])) {
                        // Read once per adapter from the static context; its language picks the
                        // localized title and icon name for every row.
                        final Locale locale = LocaleUtils.getLocale(BackupDialog.getAppContext());

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View itemView = super.getView(position, convertView, parent);

                            BackupEntry item = this.getItem(position);

                            TextView index = itemView.findViewById(R.id.idIndex);
                            TextView name = itemView.findViewById(R.id.idName);
                            TextView detail = itemView.findViewById(R.id.idDetail);
                            ImageView icon = itemView.findViewById(R.id.idIcon);
                            CheckBox check = itemView.findViewById(R.id.idCheck);
                            TextView unavailable = itemView.findViewById(R.id.idUnavailable);

                            // Availability is checked again each time a row is bound, so the
                            // enabled state reflects the device at that moment rather than at sort
                            // time.
                            boolean isAvailable = AppUnitUtils.isInstalledAndAvailable(item.appUnit.uid, getContext());

                            // The check state is taken from selectedSet on every bind, so a
                            // recycled row view shows its own position's state and not the
                            // previous one's.
                            check.setChecked(selectedSet.contains(position));
                            unavailable.setVisibility(isAvailable ? View.GONE : View.VISIBLE);
                            itemView.setEnabled(isAvailable);
                            name.setEnabled(isAvailable);
                            detail.setEnabled(isAvailable);
                            icon.setEnabled(isAvailable);
                            index.setEnabled(isAvailable);
                            itemView.setClickable(isAvailable);
                            check.setEnabled(isAvailable);
                            // The checkbox takes no clicks of its own; the row's listener toggles
                            // the box and the set together so they stay in step.
                            check.setClickable(false);

                            index.setText((position + 1) + "");
                            name.setText(item.appUnit.getTitle().getData(this.locale.getLanguage()));
                            String _detail = "";
                            // The detail line is the formatted size, then three spaces and a
                            // relative time when the "time" entry exists. "time" holds the
                            // milliseconds stored by onUploadSucceeded. Rows bound before the
                            // metadata arrives show an empty line until onChanged redraws them.
                            if (item.metadata != null) {
                                _detail = Helper.formatFileSize(item.metadata.getSizeBytes());
                                if (item.metadata.getCustomMetadata("time") != null) {
                                    long time = Long.parseLong(item.metadata.getCustomMetadata("time"));
                                    _detail += ",   " + Helper.formatRelativeDate(time, getContext());
                                }
                            }
                            detail.setText(_detail);

                            LocaleObj is = item.appUnit.icon;
                            if (is != null) {
                                String text = is.getData(this.locale.getLanguage());
                                // An icon value that does not start with "http" is treated as a
                                // name and expanded with the app_icon_url_format string, given the
                                // package id and that name.
                                if (text != null && !text.startsWith("http")) {
                                    text = getString(R.string.app_icon_url_format);
                                    text = String.format(text, item.appUnit.getPackageId(), is.getData(this.locale.getLanguage()));
                                }
                                // Picasso loads the image asynchronously into the row and shows
                                // the placeholder if loading fails.
                                Picasso.get()
                                        .load(text)
                                        .error(ColorRes.iconPlaceholder)
                                        .into(icon);
                            } else {
                                icon.setImageResource(ColorRes.iconPlaceholder);
                            }

                            // The listener captures this bind's position, so a toggle adds or
                            // removes exactly that index in selectedSet.
                            itemView.setOnClickListener((view) -> {
                                check.setChecked(!check.isChecked());
                                if (check.isChecked()) {
                                    selectedSet.add(position);
                                } else {
                                    selectedSet.remove(position);
                                }
                            });

                            return itemView;
                        }
                    };

                    // The adapter gets no item listener; selection comes only from the row
                    // listeners, and the positive button reads the resulting set.
                    alert.setAdapter(unitAdapter, null);
                    alert.setPositiveButton(R.string.restore, (di, i) -> onUnitsChosen(selectedSet, selectableApps, di, i));
                    dialog = alert.create();
                    dialog.show();
                }

                // Maps the ticked indices back to entries, skipping any outside the list, and
                // hands them to the batch restore. HashSet iteration has no fixed order, so the
                // units are downloaded and restored in no particular order.
                private void onUnitsChosen(Set<Integer> indices, List<BackupEntry> backups, DialogInterface di, int i) {
                    List<BackupEntry> selectedBackups = new ArrayList<>();
                    for (int x : indices) {
                        if (x >= 0 && x < backups.size()) {
                            selectedBackups.add(backups.get(x));
                        }
                    }

                    restoreSelectedFor(BackupPreferences.this, selectedBackups);
                }
            });
        }

        /**
         * Reads the switch from the legacy preferences and enables or disables the backup alarm to
         * match. It runs on every change to online_auto_backup while the screen is resumed.
         */
        private void scheduleAutoBackup() {
            if (getActivity() == null) {
                return;
            }

            SharedPreferences prefs = PreferencesProvider.getLegacyPreferences(getActivity());
            boolean isAutoBackup = prefs.getBoolean("online_auto_backup", false);

            if (isAutoBackup) {
                BackupAlarms.enable(getActivity());
            } else {
                BackupAlarms.disable(getActivity());
            }
        }

        /**
         * Builds the HTML summary under the online backup category from the cloud file's custom
         * metadata and caches it in preferences; offline it shows the cached copy instead. Without
         * an activity, a user or the category nothing changes.
         */
        private void loadCloudBackupMetadata() {
            if (getActivity() == null ||
                    auth == null ||
                    auth.getCurrentUser() == null) {
                return;
            }

            PreferenceCategory online_backup_category = (PreferenceCategory) this.findPreference("online_backup_category");

            if (online_backup_category == null) {
                return;
            }

            if (!Helper.isNetworkConnected(getActivity())) {
                // The cached value is the HTML stored by an earlier online call; the empty default
                // gives an empty summary.
                String metadata = (String)
                        AppUtils.getPreferenceValue(getActivity(),
                                "online_backup_metadata_summary", "");
                Spanned spanned = Html.fromHtml(metadata);
                online_backup_category.setSummary(spanned);

                return;
            }

            // Only this package's file is summarized. Example: uid "u1" and package "p" give
            // "u1/apps/p/data.backup", the same path uploadBackup writes.
            String rootPath = auth.getCurrentUser().getUid();
            String userBackupPath = rootPath
                    + "/apps/" + Helper.getAppPackageName(getAppContext())
                    + "/data.backup";
            storageRef.child(userBackupPath)
                    .getMetadata()
                    .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                        @Override
                        public void onSuccess(StorageMetadata storageMetadata) {
                            Log.v("alex", "alex: loadCloudBackupMetadata: " + storageMetadata.toString());

                            // Get metadata properties
                            String time = storageMetadata.getCustomMetadata("time");
                            // The keys match those set in onUploadSucceeded and hold decimal
                            // strings; any of them may be missing, and each piece below checks for
                            // null.
                            String device = storageMetadata.getCustomMetadata("device");
                            String favorite = storageMetadata.getCustomMetadata("favorite");
                            String bookmark = storageMetadata.getCustomMetadata("bookmark");
                            String bookmark_item = storageMetadata.getCustomMetadata("bookmarkitem");
                            String history = storageMetadata.getCustomMetadata("history");
                            String note = storageMetadata.getCustomMetadata("note");
                            String added = storageMetadata.getCustomMetadata("added");
                            String edited = storageMetadata.getCustomMetadata("edited");

                            String summary = "";

                            // Display last online error message, if any:
                            if (getActivity() != null) {
                                String last_exception = (String)
                                        AppUtils.getPreferenceValue(getActivity(),
                                                "backup_online_last_exception", ""
                                        );

                                // Order of the summary: the stored upload error in red, then the
                                // last backup time with the device, then each count gated by its
                                // feature check. Every piece that is present ends with a br tag
                                // except edited, which comes last.
                                summary += (last_exception.isEmpty() ? "" :
                                        "<font color='red'>" + last_exception + "</font><br>" );
                            }

                            // Any backup on the cloud?
                            summary += (time != null ? getString(R.string.last_backup) + " " +
                                    Helper.formatRelativeDate(Long.parseLong(time), getActivity())
                                    + (device != null ? " / " + device : "")
                                    + "<br>" :
                                    "");

                            // Display other data if applicable
                            if (AppUtils.isFeatureEnabledByLevel(getActivity(), 3)) {
                                // A count appears only when its feature is enabled at the given
                                // level and the cloud file has that key; favorites need level 3,
                                // bookmarks 5, history 2 and notes 8.
                                summary += (favorite != null ? getString(R.string.favorites)
                                        + ": " + favorite + "<br>" : "");
                            }

                            if (AppUtils.isFeatureEnabledByLevel(getActivity(), 5)) {
                                summary += (bookmark != null ? getString(R.string.bookmarks)
                                        + ": " + bookmark + "<br>" : "");
                            }

                            if (AppUtils.isFeatureEnabledByLevel(getActivity(), 5)) {
                                summary += (bookmark_item != null ? getString(R.string.bookmark_items)
                                        + ": " + bookmark_item + "<br>" : "");
                            }

                            if (AppUtils.isFeatureEnabledByLevel(getActivity(), 2)) {
                                summary += (history != null ? getString(R.string.history)
                                        + ": " + history + "<br>" : "");
                            }

                            if (AppUtils.isFeatureEnabledByLevel(getActivity(), 8)) {
                                summary += (note != null ? getString(R.string.notes)
                                        + ": " + note + "<br>" : "");
                            }

                            // Added and edited word counts depend on whether the app supports
                            // adding and editing words rather than on a level.
                            if (AppUtils.isSupportAddNewWord(getActivity())) {
                                summary += (added != null ? getString(R.string.added_words)
                                        + ": " + added + "<br>" : "");
                            }

                            if (AppUtils.isEditWordSupported(getActivity())) {
                                summary += (edited != null ? getString(R.string.edited_words)
                                        + ": " + edited : "");
                            }

                            // Store to preferences
                            AppUtils.saveFilterPreference(
                                    getActivity(), "online_backup_metadata_summary", summary);

                            // The summary is saved before this, so the offline branch can show it
                            // later; Html.fromHtml turns the font and br tags into styled text.
                            Spanned spanned = Html.fromHtml(summary);
                            online_backup_category.setSummary(spanned);
                            Log.v("alex", "alex: loadCloudBackupMetadata 4 : " + summary);

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        // A failed fetch, for example when nothing has been uploaded yet, only
                        // logs and leaves the summary as it was.
                        @Override
                        public void onFailure(Exception exception) {
                            // Uh-oh, an error occurred!
                            Log.v("alex", "alex: " + exception.getMessage());
                        }
                    });
        }

        /**
         * Proposes a file name and opens the system dialog to create the document; the writing
         * happens in backupToUri after handleCreateResult receives the URI. With the 12-hour
         * format the time ends in a space and the AM/PM marker, which toLowerCase makes lower case
         * and the space replacement joins with a dash.
         */
        private void startCreateBackup() {
            String dateTimeFormat = AppUtils.is24HourFormat(getAppContext()) ?
                    "dd.MM.yyyy-HH.mm" : "dd.MM.yyyy-hh.mm a";

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // SimpleDateFormat uses the default locale here, so the AM/PM text follows the device
            // language.
            String sdTime = new SimpleDateFormat(dateTimeFormat).format(calendar.getTime()).toLowerCase();

            String fileName = getAppContext().getPackageName() + "_" + sdTime + "_" + Helper.getDeviceName() + ".backup";
            // Every space becomes a dash, including those in the device name. Example: device "My
            // Phone" gives "<package>_<time>_My-Phone.backup".
            fileName = fileName.replace(" ", "-");

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted; the suggested title is only a proposal and the user may
            // rename it.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            createDocumentLauncher.launch(intent);

        }

        /**
         * Backup-to-cloud entry. For Separated apps it uploads this package at once without a
         * list; otherwise it lists the installed units, preselects index 0 and uploads the ticked
         * ones. It needs an activity and a network connection.
         */
        private void showUnitSelectionDialog() {
            if (getActivity() == null) {
                return;
            }

            if (!Helper.isNetworkConnected(currentActivity)) {
                showMessage(getView(), getContext(), getString(R.string.no_internet_connection));
                return;
            }

            if (AppUtils.getAppType(getContext()) == AppUtils.AppType.Separated) {
                // Use an AppUnit for the current package.
                AppUnit appUnit = new AppUnit();
                // Only package_id is filled in before the list of one unit is uploaded.
                appUnit.package_id = getContext().getPackageName();
                List<AppUnit> list = new ArrayList<>();
                list.add(appUnit);
                ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
                        R.string.please_wait, R.string.backup_in_progress);

                pd.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");

                // onResult closes the progress dialog and reports the status; onFinished comes
                // later, after the metadata update succeeds, so the summary is reloaded only once
                // the new counts are stored.
                uploadAllUnits(getContext(), list, 0, new ResultCallback() {
                    @Override
                    public void onResult(boolean result, int status) {
                        ProgressDialogFragment.dismissSafely(pd, getActivity());
                        // SUCCESS keeps the completed text; the other three statuses each replace
                        // it with their own message.
                        String message = getString(R.string.backup_completed);
                        if (status == ResultCallback.SUCCESS) {
                        } else if (status == ResultCallback.NOT_FOUND) {
                            message = getString(R.string.file_not_found);
                        } else if (status == ResultCallback.FAILURE) {
                            message = getString(R.string.backup_failed);
                        } else if (status == ResultCallback.NO_NETWORK) {
                            message = getString(R.string.no_internet_connection);
                        }

                        showMessage(getView(), getContext(), message);
                    }

                    @Override
                    public void onFinished() {
                        loadCloudBackupMetadata();
                    }
                });

                return;
            }

            // Scan installed apps, only those that are installed and available to
            // be used are eligible for uploading.
            AppUnit currentAppUnit = DictionaryConfiguration.getActiveAppUnit(getContext());

            // Only installed and available units are offered. orderId 0 marks the active unit and
            // 1 the rest, so after the sort the active unit is first and the preselected index 0
            // points at it; with no active unit, index 0 is the first installed unit.
            List<AppUnit> appUnits = Manager.getInstance(getContext()).getAppUnitObjects();
            List<AppUnit> _appUnits = new ArrayList<>();
            Set<Integer> selectedSet = new HashSet<>();
            selectedSet.add(0);

            for (AppUnit i : appUnits) {
                if (AppUnitUtils.isInstalledAndAvailable(i.uid, getContext())) {
                    // Sort by order: put current app at top, others later.
                    i.orderId = 1;
                    _appUnits.add(i);

                    if (currentAppUnit != null && i.getUid().equals(currentAppUnit.getUid())) {
                        i.orderId = 0;
                    }
                }
            }

            // The comparator subtracts orderId values of 0 and 1 and Collections.sort is stable,
            // so the other units keep the manager's order.
            Collections.sort(_appUnits, (a, b) -> a.orderId - b.orderId);

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.backup_to_cloud);
            alert.setNegativeButton(android.R.string.cancel, null);

            alert.setAdapter(new ArrayAdapter<AppUnit>(getContext(),
                    R.layout.item, R.id.idName, _appUnits.toArray(new AppUnit[0])) {
                // Same row binding as the restore lists, except that units carry no cloud
                // metadata.
                final Locale locale = LocaleUtils.getLocale(BackupDialog.getAppContext());

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View itemView = super.getView(position, convertView, parent);

                    AppUnit item = this.getItem(position);

                    TextView index = itemView.findViewById(R.id.idIndex);
                    TextView name = itemView.findViewById(R.id.idName);
                    TextView detail = itemView.findViewById(R.id.idDetail);
                    ImageView icon = itemView.findViewById(R.id.idIcon);
                    CheckBox check = itemView.findViewById(R.id.idCheck);
                    TextView unavailable = itemView.findViewById(R.id.idUnavailable);

                    boolean isAvailable = AppUnitUtils.isInstalledAndAvailable(item.getUid(), getContext());

                    check.setChecked(selectedSet.contains(position));
                    unavailable.setVisibility(isAvailable ? View.GONE : View.VISIBLE);
                    itemView.setEnabled(isAvailable);
                    name.setEnabled(isAvailable);
                    detail.setEnabled(isAvailable);
                    icon.setEnabled(isAvailable);
                    index.setEnabled(isAvailable);
                    itemView.setClickable(isAvailable);
                    check.setEnabled(isAvailable);
                    check.setClickable(false);

                    index.setText((position + 1) + "");
                    name.setText(item.getTitle().getData(this.locale.getLanguage()));
                    // A unit has no cloud metadata here, so the detail line stays empty.
                    detail.setText("");

                    LocaleObj is = item.icon;
                    if (is != null) {
                        String text = is.getData(this.locale.getLanguage());
                        // An icon value that does not start with "http" is treated as a name and
                        // expanded with a fixed format that takes the package id and that name.
                        if (text != null && !text.startsWith("http")) {
                            text = "http://appstore.example/apps/icons/%s_%s.png";
                            text = String.format(text, item.getPackageId(), is.getData(this.locale.getLanguage()));
                        }
                        Picasso.get()
                                .load(text)
                                .error(ColorRes.iconPlaceholder)
                                .into(icon);
                    } else {
                        icon.setImageResource(ColorRes.iconPlaceholder);
                    }

                    itemView.setOnClickListener((view) -> {
                        check.setChecked(!check.isChecked());
                        if (check.isChecked()) {
                            selectedSet.add(position);
                        } else {
                            selectedSet.remove(position);
                        }
                    });

                    return itemView;
                }
            }, null);

            // The positive button reads selectedSet as the rows left it and passes it with the
            // sorted list.
            alert.setPositiveButton(R.string.backup_to_cloud, (dialog, which) -> onUnitsSelected(selectedSet, _appUnits, dialog, which));
            alert.create().show();
        }

        /**
         * Collects the ticked units, skipping indices outside the list, and uploads them one after
         * another with uploadAllUnits. Only the last unit's status reaches the message shown to
         * the user.
         */
        private void onUnitsSelected(Set<Integer> selectedIndices, List<AppUnit> _appUnits, DialogInterface dialog, int which) {
            List<AppUnit> units = new ArrayList<>();
            for (int i : selectedIndices) {
                if (i >= 0 && i < _appUnits.size()) {
                    units.add(_appUnits.get(i));
                }
            }

            // Backup them one by one.
            ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
                    R.string.please_wait, R.string.backup_in_progress);

            pd.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");
            uploadAllUnits(getContext(), units, 0, new ResultCallback() {
                @Override
                public void onResult(boolean result, int status) {
                    Log.v("alex", "alex: finished 1 : " + result + " : " + status);

                    ProgressDialogFragment.dismissSafely(pd, getActivity());
                    String message = getString(R.string.backup_completed);
                    if (status == ResultCallback.SUCCESS) {

                    } else if (status == ResultCallback.NOT_FOUND) {
                        message = getString(R.string.file_not_found);
                    } else if (status == ResultCallback.FAILURE) {
                        message = getString(R.string.backup_failed);
                    } else if (status == ResultCallback.NO_NETWORK){
                        message = getString(R.string.no_internet_connection);
                    }

                    showMessage(getView(), getContext(), message);
                }
            });
        }

        /**
         * Shows a snackbar when a view is available and falls back to a toast when only a context
         * is; with both null nothing is shown. The snackbar's action only closes it.
         */
        private static void showMessage(View view, Context context, String message) {
            if (view != null) {
                Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                        .setAction(R.string.dismiss, BackupDialog.BackupPreferences::doNothing).show();
            } else if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Click handler for the Dismiss action; the snackbar hides itself after an action click,
         * so the handler has nothing to do.
         */
        private static void doNothing(View view) {
        }

        /**
         * Pairs a downloaded temp file with the entry it came from, so the restore knows which
         * unit's database to fill.
         */
        static class FileEntry {
            public File file;
            public BackupEntry entry;

            public FileEntry(File file, BackupEntry entry) {
                this.file = file;
                this.entry = entry;
            }
        }

        /**
         * One cloud backup folder: packageId is the folder name, account tells where it lives,
         * metadata arrives asynchronously after listing, and appUnit and status are set only when
         * the folder matches a known unit.
         */
        static class BackupEntry {
            public int status;
            public String packageId;
            public CloudAccount account;
            public StorageMetadata metadata;
            public AppUnit appUnit;

            /**
             * Lower values sort first in the restore lists: current, then installed, then invalid.
             */
            public static final int StatusInvalid = 3;
            public static final int StatusInstalled = 2;
            public static final int StatusCurrent = 1;

            /**
             * The first argument is stored as packageId; the listing code passes the folder name.
             */
            public BackupEntry(String backupPath, CloudAccount cloud) {
                packageId = backupPath;
                account = cloud;
            }
        }

        /**
         * Single apps pick among all their units' cloud backups; every other app type restores
         * only this package's own file.
         */
        private void startRestore() {
            if (AppUtils.getAppType(getContext()) == AppUtils.AppType.Single) {
                restoreAllFromCloud();
                return;
            }

            restoreOwnFromCloud();
        }

        /**
         * Exports the given database to JSON, replaces its name with the unit's package id and
         * writes it gzip-compressed to contentUri, or to file when contentUri is null. onStarted
         * runs on the main thread before the work and onResult after it, with SUCCESS, NOT_FOUND
         * when the target cannot be opened, or FAILURE.
         */
        public static void writeBackupFile(File file, Uri contentUri, AppUnit unit, AppDatabaseHelper backupManager, ResultCallback callback) {
            new AsyncTask<String, Void, Integer>() {
                @Override
                protected Integer doInBackground(String... strings) {
                    try {
                        // A half-second pause comes before the export; an interrupt only prints
                        // its trace and the export goes on.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        OutputStream outputStream = null;

                        // Export data
                        JSONObject data = backupManager.exportData(true);

                        // Store the package id as the backup's name
                        if (data.has("name")) {
                            data.remove("name");
                            try {
                                data.put("name", unit.getPackageId());
                            } catch (JSONException e) {

                            }
                        }

                        // Closing the gzip stream writes its trailer and closes the stream beneath
                        // it, so the second close has nothing left to do.
                        if (contentUri != null) {
                            outputStream = getAppContext().getContentResolver().openOutputStream(contentUri);
                            OutputStream out = new GZIPOutputStream(outputStream);
                            // UTF-8 bytes of the JSON text, which holds no line breaks; readers
                            // take only the first line.
                            out.write(data.toString().getBytes(Charset.forName("UTF-8")));
                            out.close();
                            outputStream.close();
                        } else {
                            OutputStream out = new GZIPOutputStream(new FileOutputStream(file));
                            out.write(data.toString().getBytes(Charset.forName("UTF-8")));
                            out.close();
                        }

                        Analytics.log(Analytics.AnalyticsScreen.SETTINGS, Analytics.Action.BACKUP_SUCCESS, getAppContext());

                        return ResultCallback.SUCCESS;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return ResultCallback.NOT_FOUND;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Analytics.log(Analytics.AnalyticsScreen.SETTINGS, Analytics.Action.BACKUP_FAIL, getAppContext());
                        return ResultCallback.FAILURE;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return ResultCallback.FAILURE;
                    }
                }

                @Override
                protected void onPostExecute(Integer status) {
                    super.onPostExecute(status);
                    // The result reaches the callback on the main thread, since AsyncTask runs
                    // onPostExecute there.
                    if (callback != null) {
                        callback.onResult(status == ResultCallback.SUCCESS, status);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if (callback != null) {
                        callback.onStarted();
                    }
                }
            }.execute("");
        }

        /**
         * Writes local backups for the units one at a time. Each unit gets its own database and a
         * file name built from its uid or package id, the time and the device. Only the first unit
         * receives contentUri, because the call for the next index passes null, so later units go
         * to files under backupPath. The caller sees only the last unit's result.
         */
        public static void backupUnitsInOrder(Context context, File backupPath, Uri contentUri,
                                              List<AppUnit> units, int index, ResultCallback callback) {
            // Run from the backup alarm, no dialog has set the static context the helpers read.
            if (appContext == null && context != null) {
                appContext = context.getApplicationContext();
            }
            // Fails at once with FAILURE for a null context or an empty list.
            if (context == null || index > units.size() || units.size() == 0) {
                if (callback != null) {
                    callback.onResult(false, ResultCallback.FAILURE);
                }

                return;
            }

            AppUnit unit = units.get(index);
            // An empty uid selects the default database, otherwise the file named after the uid;
            // for example uid "a1" opens "a1.db".
            AppDatabaseHelper db = unit.getUid().isEmpty() ?
                    AppDatabaseHelper.getInstance(context, null) :
                    AppDatabaseHelper.getInstanceForName(context, unit.getUid() + ".db");

            String backupName = "";
            String dateTimeFormat = AppUtils.is24HourFormat(context) ?
                    "dd.MM.yyyy-HH.mm" : "dd.MM.yyyy-hh.mm a";

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            String sdTime = new SimpleDateFormat(dateTimeFormat).format(calendar.getTime()).toLowerCase();

            // Example: uid "a1", 24-hour time and device "My Phone" give
            // "a1_<dd.MM.yyyy-HH.mm>_My-Phone.backup" once spaces become dashes; an empty uid uses
            // the package id in its place.
            backupName = unit.getUid().isEmpty() ? unit.getPackageId() : unit.getUid();
            backupName += "_" + sdTime + "_" + Helper.getDeviceName() + ".backup";
            backupName = backupName.replace(" ", "-");

            writeBackupFile(new File(backupPath, backupName), contentUri, unit, db, new ResultCallback() {
                @Override
                public void onResult(boolean result, int status) {
                    // Moves on to the next unit whatever this unit's result was.
                    if (index + 1 < units.size()) {
                        backupUnitsInOrder(context, backupPath, null, units, index + 1, callback);
                        return;
                    }

                    if (callback != null) {
                        callback.onResult(result, status);
                    }
                }
            });
        }

        /**
         * One step of the restore chain; it forwards unchanged to restoreUnitAt, which calls back
         * here with the next index.
         */
        private void continueRestore(List<FileEntry> list, int index, CompletionCallback callback) {
            this.restoreUnitAt(list, index, callback);
        }

        /**
         * Imports list[index] into the database named after the unit's uid, then continues with
         * the next index. The completion runs after the last file whatever each import returned.
         * The progress listener reports nothing but lets a cancel reach the import. The list must
         * not be empty, since index 0 is read directly.
         */
        private void restoreUnitAt(List<FileEntry> list, int index, CompletionCallback callback) {
            FileEntry fileEntry = list.get(index);
            AppDatabaseHelper db = AppDatabaseHelper.getInstanceForName(getContext(), fileEntry.entry.appUnit.uid + ".db");
            readBackupFile(fileEntry.file, null, db, new ResultCallback() {
                @Override
                public void onResult(boolean result, int status) {
                    if (index + 1 < list.size()) {
                        continueRestore(list, index + 1, callback);
                        return;
                    }

                    callback.onComplete();
                }
            }, new AppDatabaseHelper.ProgressListener() {
                @Override
                public void onProgress(int processed, int total) {
                }

                @Override
                public boolean isCancelled() {
                    return isDismissed(BackupPreferences.this);
                }
            });
        }

        /**
         * Each download ends with exactly one of onFailure or onFileReady; onProgress may be
         * called any number of times before that.
         */
        interface DownloadCallback {
            void onProgress(long transferred, long totalBytes);

            void onFailure(Exception error);

            void onFileReady(File file);
        }

        /**
         * onLoaded hands over the folder list once; onChanged may follow once for each metadata
         * fetch that succeeds afterwards.
         */
        private interface ListCallback {
            void onChanged();
            void onLoaded(boolean result, List<BackupEntry> entries);
        }

        /**
         * Where a backup lives: userId is the top folder and project names the bucket. For the
         * signed-in user's own entries email and project are null, which selects the default
         * bucket.
         */
        static class CloudAccount {
            public String userId;
            public String email;
            public String project;

            public CloudAccount(String userId, String email, String project) {
                this.userId = userId;
                this.email = email;
                this.project = project;
            }
        }

        /**
         * Lists the apps folders of accounts[pathIndex] in the bucket built from that account's
         * project name, adds an entry per folder to results, then moves to the next account.
         * callback.onComplete runs after the last account or at the first failed listing.
         */
        private void listPrefixes(List<CloudAccount> accounts, int pathIndex, List<BackupEntry> results, DoneCallback callback) {
            // Connect to the account and list all children below /apps
            // Then get the metadata of each application's data.backup file
            CloudAccount account = accounts.get(pathIndex);
            String rootPath = account.userId + "/apps";
            String bucketUrl = "gs://" + account.project + ".appspot.com";
            FirebaseStorage storage = FirebaseStorage.getInstance(bucketUrl);
            StorageReference root = storage.getReference(rootPath);

            root.listAll()
                    .addOnSuccessListener((a) -> onPrefixesListed(account, results, pathIndex, accounts, callback, a))
                    .addOnFailureListener((e) -> onPrefixListFailed(callback, e));
        }

        /**
         * Metadata requests are started but not awaited: the next account is listed, or onComplete
         * called, right away, so rows show whatever metadata has arrived when they are bound.
         */
        private void onPrefixesListed(CloudAccount account, List<BackupEntry> results, int pathIndex, List<CloudAccount> accounts, DoneCallback callback, ListResult listResult) {
            // Each prefix under first folder is a unit
            for (StorageReference prefix : listResult.getPrefixes()) {
                BackupEntry backup = new BackupEntry(prefix.getName(), account);
                results.add(backup);

                Log.v("alex", "alexfb: 1 prefix: " + prefix.getPath() + " : " + prefix.getName());

                prefix.child("data.backup").getMetadata()
                        .addOnSuccessListener((kt) -> onPrefixMetadata(backup, prefix, kt));
            }

            // Accounts are listed one after another; results keeps growing across them, so one
            // dialog shows the backups from every account.
            if (pathIndex + 1 < accounts.size()) {
                listPrefixes(accounts, pathIndex + 1, results, callback);
                return;
            }

            callback.onComplete();
        }

        private static void onPrefixMetadata(BackupEntry backup, StorageReference prefix, StorageMetadata metadata) {
            backup.metadata = metadata;
            Log.v("alex", "alex fb: " + prefix.getName());
        }

        /**
         * A failed listing for any account ends the whole search early; entries from earlier
         * accounts are still offered.
         */
        private static void onPrefixListFailed(DoneCallback callback, Exception e) {
            Log.v("alex", "alexfb: error: " + e.getMessage());
            callback.onComplete();
        }

        interface DoneCallback {
            void onComplete();
        }

        /**
         * Finds every user record in the Realtime Database whose email equals the signed-in
         * user's, treats each as an account with its own bucket, lists the backups in all of them
         * and lets the user pick units to restore. The current user must have an email.
         */
        private void restoreOldApps() {
            dismissedFlag = false;

            if (getActivity() == null ||
                    auth == null ||
                    auth.getCurrentUser() == null ||
                    auth.getCurrentUser().getEmail() == null) {
                return;
            }

            if (!Helper.isNetworkConnected(currentActivity)) {
                showMessage(getView(), getContext(), getString(R.string.no_internet_connection));
                return;
            }

            ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
                    R.string.please_wait, -1);

            pd.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            // The cancel only sets dismissedFlag; the query keeps running and its result handler
            // checks the flag.
            pd.setCancelListener(this::onOnlineRestoreCancelled);

            pd.setMessage(getString(R.string.searching_backups));

            // Read all UID from Firebase realtime database that have the same account email
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("users")
                    .orderByChild("email")
                    .equalTo(auth.getCurrentUser().getEmail())
                    .get()
                    .addOnCompleteListener((task) -> onOldAppsListed(pd, task));
        }

        /**
         * Runs on the main thread with the query result. An error or an empty match ends with a
         * message and a closed progress dialog.
         */
        private void onOldAppsListed(ProgressDialogFragment pd, Task<DataSnapshot> task) {
            if (!task.isSuccessful()) {
                Log.e("alex", "alex: Error getting data" + task.getException().getMessage());

                // The error text is built from currentActivity's strings, so this branch needs
                // currentActivity to be set.
                showMessage(getView(), getContext(), BackupDialog.currentActivity.getString(R.string.error) + ": " + task.getException().getMessage());
                ProgressDialogFragment.dismissSafely(pd, currentActivity);

                return;
            }

            if (task.getResult() == null || task.getResult().getChildrenCount() == 0) {
                showMessage(getView(), getAppContext(), BackupDialog.currentActivity.getString(R.string.no_backup_found));

                ProgressDialogFragment.dismissSafely(pd, currentActivity);

                return;
            }

            // Gather all found accounts
            List<CloudAccount> accounts = new ArrayList<>();
            List<BackupEntry> backups = new ArrayList<>();

            // Each matched child is one account: its key is the user id, and its email and project
            // children fill in the rest; a missing child gives null.
            for (DataSnapshot child : task.getResult().getChildren()) {
                accounts.add(new CloudAccount(
                        child.getKey(),
                        (String) child.child("email").getValue(),
                        (String) child.child("project").getValue()
                ));
            }

            pd.setMessage(getString(R.string.searching_backups));

            // Checked after the query, so a cancel while it ran stops here before any storage
            // listing starts.
            if (dismissedFlag) {
                // Already dismissed, do nothing
                Snackbar.make(getView(), getString(R.string.operation_cancelled), Snackbar.LENGTH_LONG).setAction(R.string.dismiss, null).show();
                return;
            }

            // Gather all backup files
            listPrefixes(accounts, 0, backups, new DoneCallback() {
                ArrayAdapter<BackupEntry> unitAdapter;
                AlertDialog dialog;

                @Override
                public void onComplete() {
                    // The progress dialog closes first in every case; a cancel during listing then
                    // ends the flow without a message.
                    ProgressDialogFragment.dismissSafely(pd, currentActivity);

                    if (isDismissed(BackupPreferences.this)) {
                        // User cancelled, do nothing
                        return;
                    }

                    // Try to match the backups with the app_unit list
                    Set<Integer> selectedSet = new HashSet<>();
                    List<BackupEntry> selectableApps = new ArrayList<>();

                    // Status is set with early continues: current and preselected at index 0, else
                    // installed, else invalid. Entries whose package id matches no known unit are
                    // dropped.
                    AppUnit currentApp = DictionaryConfiguration.getActiveAppUnit(getContext());
                    for (BackupEntry e : backups) {
                        AppUnit unit = DictionaryConfiguration.findAppUnitByPackageId(e.packageId, getContext());

                        if (unit != null) {
                            e.appUnit = unit;

                            selectableApps.add(e);

                            if (currentApp != null && e.appUnit.getUid().equals(currentApp.uid)) {
                                e.status = BackupEntry.StatusCurrent;

                                // Select current active unit by default
                                selectedSet.add(0);

                                continue;
                            }

                            if (AppUnitUtils.isInstalledAndAvailable(e.appUnit.uid, getContext())) {
                                e.status = BackupEntry.StatusInstalled;
                                continue;
                            }

                            e.status = BackupEntry.StatusInvalid;
                        }
                    }

                    // Same ascending status order as in restoreAllFromCloud, so the current unit
                    // moves to index 0 to match the preselection.
                    Collections.sort(selectableApps, (a, b) -> a.status - b.status);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(R.string.restoring);
                    alert.setNegativeButton(android.R.string.cancel, null);

                    unitAdapter = new ArrayAdapter<BackupEntry>(getContext(),
                            R.layout.item, R.id.idName, selectableApps.toArray(new BackupEntry[0])) {
                        // Same row binding as in restoreAllFromCloud, reading size and time from
                        // the metadata present at bind time.
                        final Locale locale = LocaleUtils.getLocale(BackupDialog.getAppContext());

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View itemView = super.getView(position, convertView, parent);

                            BackupEntry item = this.getItem(position);

                            TextView index = itemView.findViewById(R.id.idIndex);
                            TextView name = itemView.findViewById(R.id.idName);
                            TextView detail = itemView.findViewById(R.id.idDetail);
                            ImageView icon = itemView.findViewById(R.id.idIcon);
                            CheckBox check = itemView.findViewById(R.id.idCheck);
                            TextView unavailable = itemView.findViewById(R.id.idUnavailable);

                            boolean isAvailable = AppUnitUtils.isInstalledAndAvailable(item.appUnit.uid, getContext());

                            check.setChecked(selectedSet.contains(position));
                            unavailable.setVisibility(isAvailable ? View.GONE : View.VISIBLE);
                            itemView.setEnabled(isAvailable);
                            name.setEnabled(isAvailable);
                            detail.setEnabled(isAvailable);
                            icon.setEnabled(isAvailable);
                            index.setEnabled(isAvailable);
                            itemView.setClickable(isAvailable);
                            check.setEnabled(isAvailable);
                            check.setClickable(false);

                            String _detail = "";
                            index.setText((position + 1) + "");
                            name.setText(item.appUnit.getTitle().getData(this.locale.getLanguage()));
                            if (item.metadata != null) {
                                _detail = Helper.formatFileSize(item.metadata.getSizeBytes());
                                if (item.metadata.getCustomMetadata("time") != null) {
                                    long time = Long.parseLong(item.metadata.getCustomMetadata("time"));
                                    _detail += ",   " + Helper.formatRelativeDate(time, getContext());
                                }
                            }
                            detail.setText(_detail);

                            LocaleObj is = item.appUnit.icon;
                            if (is != null) {
                                String text = is.getData(this.locale.getLanguage());
                                // An icon value that does not start with "http" is treated as a
                                // name and expanded with a fixed format that takes the package id
                                // and that name.
                                if (text != null && !text.startsWith("http")) {
                                    text = "http://appstore.example/apps/icons/%s_%s.png";
                                    text = String.format(text, item.appUnit.getPackageId(), is.getData(this.locale.getLanguage()));
                                }
                                Picasso.get()
                                        .load(text)
                                        .error(ColorRes.iconPlaceholder)
                                        .into(icon);
                            } else {
                                icon.setImageResource(ColorRes.iconPlaceholder);
                            }

                            itemView.setOnClickListener((view) -> {
                                check.setChecked(!check.isChecked());
                                if (check.isChecked()) {
                                    selectedSet.add(position);
                                } else {
                                    selectedSet.remove(position);
                                }
                            });

                            return itemView;
                        }
                    };

                    alert.setAdapter(unitAdapter, null);
                    alert.setPositiveButton( R.string.restore, (di, i) -> onSelected(selectedSet, selectableApps, di, i));

                    dialog = alert.create();
                    dialog.show();
                }

                // Maps the ticked indices back to entries, skipping any outside the list, then
                // starts the batch download and restore.
                private void onSelected(Set<Integer> set, List<BackupEntry> selectableApps, DialogInterface di, int i) {
                    List<BackupEntry> selectedEntries = new ArrayList<>();
                    for (int x : set) {
                        if (x >= 0 && x < selectableApps.size()) {
                            selectedEntries.add(selectableApps.get(x));
                        }
                    }

                    restoreSelectedFor(BackupPreferences.this, selectedEntries);
                }
            });
        }

        /**
         * Downloads entries one at a time into temp files from
         * "<userId>/apps/<packageId>/data.backup". Example: userId "u1" and package "p" give
         * "u1/apps/p/data.backup". A null or empty project selects the default bucket. Failed
         * downloads are skipped, so list can end shorter than entries, even empty; onComplete runs
         * once after the last index.
         */
        private void downloadEntries(List<BackupEntry> entries, int index, List<FileEntry> list, CompletionCallback callback) {
            BackupEntry entry = entries.get(index);
            String firebasePath = entry.account.userId + "/apps/" + entry.packageId + "/data.backup";
            String storageUrl = entry.account.project == null || entry.account.project.isEmpty() ? "" : "gs://" + entry.account.project + ".appspot.com";

            Log.v("alex", "alex: " + firebasePath + " :" + storageUrl + ":");

            downloadBackupFile(storageUrl,
                    firebasePath, new DownloadCallback() {
                // Download progress is ignored in the batch; the progress dialog keeps its wait
                // text.
                @Override
                public void onProgress(long transferred, long totalBytes) {

                }

                @Override
                public void onFailure(Exception error) {
                    // Skip this entry and continue
                    if (index + 1 < entries.size()) {
                        downloadEntries(entries, index + 1, list, callback);
                        return;
                    }

                    callback.onComplete();
                }

                @Override
                public void onFileReady(File file) {
                    list.add(new FileEntry(file, entry));

                    if (index + 1 < entries.size()) {
                        downloadEntries(entries, index + 1, list, callback);
                        return;
                    }

                    callback.onComplete();
                }
            });
        }

        /**
         * Shows one progress dialog for the whole batch, downloads all selected entries, then
         * imports them in order through onDownloadsFinished. At least one entry is needed, since
         * downloadEntries reads index 0 directly.
         */
        private void restoreSelected(List<BackupEntry> selectedEntries) {
            ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
                    R.string.please_wait, -1);

            pd.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            pd.setCancelListener(this::onUriDialogDismissed);

            List<FileEntry> list = new ArrayList<>();

            downloadEntries(selectedEntries, 0, list, () -> onDownloadsFinished(list, pd));
        }

        /**
         * If no file downloaded at all, a generic error is shown; otherwise the import chain runs
         * and ends with the restart prompt.
         */
        private void onDownloadsFinished(List<FileEntry> list, ProgressDialogFragment pd) {
            if (list.size() == 0) {
                ProgressDialogFragment.dismissSafely(pd, currentActivity);
                showMessage(getView(), getContext(), currentActivity.getString(R.string.error));
                return;
            }

            continueRestore(list, 0, () -> onRestoreListFinished(pd));
        }

        interface CompletionCallback {
            void onComplete();
        }

        /**
         * Only marks the cancel; a listing or download already running is not stopped, and the
         * following steps check the flag.
         */
        private void onOnlineRestoreCancelled(DialogInterface di, int i) {
            dismissedFlag = true;
        }

        /**
         * Second stage of a file restore, called with the name stored in the backup. Separated
         * apps restore into the default database and refuse a name other than this package; other
         * types restore into the uid database of the installed unit whose package id matches that
         * name.
         */
        private void restoreFromUri(Uri uri, ProgressDialogFragment pd, boolean result, String packageId) {
            if (!result) {
                // A file without a readable name field is rejected before any database is opened;
                // passing a null view makes this a toast.
                showMessage(null, getContext(), getString(R.string.restore_failed));
                return;
            }

            if (currentActivity == null) {
                return;
            }

            AppDatabaseHelper db;
            if (AppUtils.getAppType(getContext()) == AppUtils.AppType.Separated) {
                // Make sure this is the correct package id, otherwise, we may
                // restore someone else's backup and corrupted another database
                if (packageId != null &&
                        !packageId.equals(Helper.getAppPackageName(getContext()))) {
                    showMessage(null, getContext(), getString(R.string.restore_failed));
                    return;
                }

                // For Separated apps the default database is the target, the same one
                // restoreOwnFromCloud fills.
                db = AppDatabaseHelper.getInstance(currentActivity, null);
            } else {
                // Try to find AppUnit and restore
                AppUnit appUnit = DictionaryConfiguration.findAppUnitByPackageId(packageId, getContext());
                boolean _installed = appUnit != null &&
                        AppUnitUtils.isInstalledAndAvailable(appUnit.getUid(), getContext());

                if (!_installed) {
                    // The app is not installed and we have no way to restore.
                    showMessage(getView(), getContext(), getString(R.string.app_not_installed));
                    return;
                }

                db = AppDatabaseHelper.getInstanceForName(getContext(), appUnit.getUid() + ".db");
            }

            // The progress dialog appears only when the task starts, through onStarted. With no
            // view left the outcome is not shown, though the dialog is still closed.
            readBackupFile(null, uri, db, new ResultCallback() {
                @Override
                public void onResult(boolean result, int status) {
                    ProgressDialogFragment.dismissSafely(pd, currentActivity);
                    if (getView() != null) {
                        String message = getString(R.string.restore_completed);

                        // A cancel decides the message even if the import returned a status; on
                        // success the restart alert opens as well as the completed message.
                        if (isDismissed(BackupPreferences.this)) {
                            message = getString(R.string.operation_cancelled);
                        } else if (status == ResultCallback.SUCCESS) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                            builder.setTitle(R.string.restore_completed);
                            builder.setMessage(R.string.restart_required);
                            builder.setCancelable(false);
                            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onRestartClickedDialog(dialog, which));

                            builder.create().show();
                        } else if (status == ResultCallback.FAILURE) {
                            message = getString(R.string.restore_failed);
                        }

                        showMessage(getView(), getContext(), message);
                    }
                }

                @Override
                public void onStarted() {
                    // Posted to the main thread's queue so the dialog is shown after onPreExecute
                    // returns; the activity is looked up only then.
                    new Handler().post(() -> pd.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment"));
                }
            }, new AppDatabaseHelper.ProgressListener() {
                @Override
                public void onProgress(int processed, int total) {
                    Activity activity = BackupDialog.currentActivity;
                    if (activity == null) {
                        return;
                    }

                    // Progress is reported from the import's background thread, so the text update
                    // moves to the UI thread; with no activity it is dropped.
                    activity.runOnUiThread(() -> showProgressText(pd, processed, total));
                }

                @Override
                public boolean isCancelled() {
                    return isDismissed(BackupPreferences.this);
                }
            });
        }

        /**
         * Reads the backup's first line in the background and returns its name field. Unreadable
         * streams, bad gzip or JSON, or a missing field give false with a null name. The callback
         * runs on the main thread.
         */
        private static void fetchNameForUri(File file, Uri contentUri, StringCallback callback) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    String name = null;
                    try {
                        InputStream inputStream = getAppContext().getContentResolver().openInputStream(contentUri);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))));
                        // The whole JSON sits on one line, as writeBackupFile writes it, so one
                        // readLine is enough to parse the document.
                        String line = reader.readLine();
                        reader.close();
                        JSONObject json = new JSONObject(line);
                        if (json.has("name")) {
                            name = json.getString("name");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return name;
                }

                @Override
                protected void onPostExecute(String name) {
                    super.onPostExecute(name);
                    if (callback != null) {
                        callback.onResult(name != null, name);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }
            }.execute("");
        }

        /**
         * Opens the system picker for any openable file; the chosen URI arrives in
         * handleOpenResult.
         */
        public void openFilePicker() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a list of contacts or timezones)
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.setType("*/*");

            openDocumentLauncher.launch(intent);
        }

        /**
         * Writes this package's backup into the document the user just created: a list of one unit
         * goes through backupUnitsInOrder with no folder and with the URI as the target.
         */
        private void backupToUri(Uri uri) {
            List<AppUnit> units = new ArrayList<>();
            AppUnit appUnit = new AppUnit();
            appUnit.package_id = getContext().getPackageName();
            units.add(appUnit);

            ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
                    R.string.please_wait, R.string.backup_in_progress);

            pd.show(getActivity().getSupportFragmentManager(), "progress_dialog_fragment");

            backupUnitsInOrder(getContext(), null, uri, units, 0, new ResultCallback() {
                @Override
                public void onResult(boolean result, int status) {
                    Logger.log("finish code: " + status);
                    ProgressDialogFragment.dismissSafely(pd, getActivity());
                    String message = getString(R.string.backup_completed);

                    // NOT_FOUND here means the created document could not be opened for writing
                    // and is reported with the no-backup-found text.
                    if (isCancelled(BackupPreferences.this)) {
                        message = getString(R.string.operation_cancelled);
                    } else if (status == ResultCallback.SUCCESS) {
                    } else if (status == ResultCallback.NOT_FOUND) {
                        message = getString(R.string.no_backup_found);
                    } else if (status == ResultCallback.FAILURE) {
                        message = getString(R.string.backup_failed);
                    }

                    showMessage(BackupPreferences.this.getView(), getContext(), message);
                }
            });
        }

        private static boolean isCancelled(BackupPreferences that) {
            // The cancel of the progress dialog sets dismissedFlag.
            return that.dismissedFlag;
        }

        /**
         * Decompresses a backup from file, or from contentUri when file is null, parses its single
         * JSON line and imports it through the given helper, which reports progress and polls
         * isCancelled. Success also marks the app as restored. onStarted runs before the work and
         * onResult after it, both on the main thread.
         */
        private void readBackupFile(File file, Uri contentUri, AppDatabaseHelper backupManager, ResultCallback callback, AppDatabaseHelper.ProgressListener progressListener) {
            new AsyncTask<String, Void, Integer>() {
                @Override
                protected Integer doInBackground(String... strings) {
                    try {
                        // The same half-second pause as in writeBackupFile; any exception from it
                        // is ignored.
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }

                    try {
                        InputStream inputStream = file != null ?
                                new FileInputStream(file) :
                                getAppContext().getContentResolver().openInputStream(contentUri);

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream))));

                        // Only the first line is read; writeBackupFile puts the whole JSON on one
                        // line.
                        String path = reader.readLine();
                        reader.close();
                        JSONObject json = new JSONObject(path);

                        // The helper decides what a successful import is; a false from it maps to
                        // FAILURE.
                        if (backupManager.importBackup(json, progressListener)) {
                            // The static activity serves as the context here, and this call runs
                            // on the background thread.
                            AppUtils.setAppRestored(currentActivity, true);
                            return ResultCallback.SUCCESS;
                        }

                        return ResultCallback.FAILURE;
                    } catch (IOException | JSONException e) {
                        return ResultCallback.FAILURE;
                    }
                }

                @Override
                protected void onPostExecute(Integer code) {
                    super.onPostExecute(code);
                    if (callback != null) {
                        callback.onResult(code == ResultCallback.SUCCESS, code);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if (callback != null) {
                        callback.onStarted();
                    }
                }
            }.execute("");
        }

        /**
         * Uploads one unit's export, gzip-compressed, to <uid>/apps/<packageId>/data.backup in the
         * default bucket, then attaches counts as custom metadata. Without a signed-in user nothing
         * is sent and FAILURE is reported.
         */
        public static void uploadBackup(Context context, AppDatabaseHelper backupManager, AppUnit unit,
                                        ResultCallback callback) {
            // The singletons are fetched on each call, so this static method works without any
            // fragment or dialog.
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference();

            if (auth == null || auth.getCurrentUser() == null) {
                // Reported like any failed upload, so the caller's progress dialog closes.
                if (callback != null) {
                    callback.onResult(false, ResultCallback.FAILURE);
                }
                return;
            }

            // Export and compression run on the thread pool, letting several uploads proceed side
            // by side. The upload itself is asynchronous, so a successful start returns null and
            // the outcome comes later from the storage listeners.
            new AsyncTask<String, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if (callback != null) {
                        callback.onStarted();
                    }
                }

                protected Integer uploadInBackground(String... strings) {
                    String rootPath = auth.getCurrentUser().getUid();
                    String userBackupPath = rootPath + "/apps/" + unit.getPackageId() + "/data.backup";

                    try {
                        JSONObject data = backupManager.exportData(true);

                        // Counts come from arrays in the export named favority, bookmark, note,
                        // history, edit and items; if any is missing a JSONException is thrown and
                        // the upload is skipped with FAILURE.
                        int favorite = data.getJSONArray("favority").length();
                        int bookmark = data.getJSONArray("bookmark").length();
                        int note = data.getJSONArray("note").length();
                        int history = data.getJSONArray("history").length();
                        int edited = data.getJSONArray("edit").length();
                        int added = data.getJSONArray("items").length();

                        JSONArray arr = data.getJSONArray("bookmark");
                        int bookmark_item = 0;

                        // bookmark_item sums the items of every bookmark; for example two
                        // bookmarks holding 3 and 4 items give 7.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = (JSONObject) arr.get(i);
                            bookmark_item += obj.getJSONArray("items").length();
                        }

                        // The whole compressed backup is built in memory and sent with putBytes.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        OutputStream out = new GZIPOutputStream(byteArrayOutputStream);

                        out.write(data.toString().getBytes(Charset.forName("UTF-8")));
                        out.close();

                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        StorageReference backupRef = storageRef.child(userBackupPath);
                        // Copied to an effectively final local because the lambda below cannot
                        // capture bookmark_item, which the loop changes.
                        int bookmarkItems = bookmark_item;

                        // On failure the message is saved for the summary and FAILURE is reported;
                        // on success SUCCESS is reported and the custom metadata is written. These
                        // listeners run on the main thread.
                        backupRef.putBytes(byteArray)
                                .addOnFailureListener((exception) -> onUploadFailed(context, callback, exception))
                                .addOnProgressListener(BackupPreferences::onUploadProgress)
                                .addOnSuccessListener((it) -> onUploadSucceeded(context, callback, favorite, bookmark,
                                        bookmarkItems, note, history, edited, added, backupRef, it));
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        return ResultCallback.FAILURE;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return ResultCallback.FAILURE;
                    }

                    // null means the upload has started; onPostExecute then stays silent so the
                    // callback is not called twice.
                    return null;
                }

                @Override
                protected Integer doInBackground(String... strings) {
                    return uploadInBackground(strings);
                }

                // A failure before the upload starts is reported here, on the main thread.
                @Override
                protected void onPostExecute(Integer status) {
                    super.onPostExecute(status);
                    if (status != null && callback != null) {
                        callback.onResult(false, status);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        /**
         * Clears the stored error, reports success, then attaches the counts, device and time as
         * custom metadata in a second request. onFinished runs only if that update succeeds.
         */
        private static void onUploadSucceeded(Context context, ResultCallback callback, int favorite, int bookmark, int bookmark_item, int note, int history, int edited, int added, StorageReference backupRef, UploadTask.TaskSnapshot taskSnapshot) {
            // Clear the stored upload error
            if (context != null) {
                AppUtils.saveFilterPreference(context, "backup_online_last_exception", "");
            }

            if (callback != null) {
                // Success is reported before the metadata is written, so code that reads the
                // counts, like loadCloudBackupMetadata, waits for onFinished instead.
                callback.onResult(true, ResultCallback.SUCCESS);
            }

            // Update metadata
            StorageMetadata metadata =
                    new StorageMetadata.Builder()
                            .setCustomMetadata("device", Helper.getDeviceName())
                            .setCustomMetadata("time", "" + System.currentTimeMillis())
                            .setCustomMetadata("favorite", "" + favorite)
                            .setCustomMetadata("bookmark", "" + bookmark)
                            .setCustomMetadata("bookmarkitem", "" + bookmark_item)
                            .setCustomMetadata("note", "" + note)
                            .setCustomMetadata("history", "" + history)
                            .setCustomMetadata("edited", "" + edited)
                            .setCustomMetadata("added", "" + added)
                            .build();

            backupRef.updateMetadata(metadata)
                    .addOnSuccessListener((it) -> onMetadataUpdated(callback, it));
        }

        private static void onUploadProgress(UploadTask.TaskSnapshot taskSnapshot) {
            // Percentage of bytes sent, used only for logging; for example 512 of 2048 bytes gives
            // 25.0.
            double progress = (taskSnapshot.getBytesTransferred() * 100.0) / taskSnapshot.getTotalByteCount();
            Log.v("alex", "alex: upload: Upload is " + progress + "% done");
        }

        private static void onMetadataUpdated(ResultCallback callback, StorageMetadata it) {
            if (callback != null) {
                callback.onFinished();
            }
        }

        /**
         * The exception message is stored under backup_online_last_exception;
         * loadCloudBackupMetadata shows it in red until a later upload succeeds and clears it.
         */
        private static void onUploadFailed(Context context, ResultCallback callback, Exception exception) {
            Log.v("alex", "alex: fail: 1");

            // Handle unsuccessful uploads
            exception.printStackTrace();
            Log.v("alex", "alex: fail: 2");
            if (context != null) {
                AppUtils.saveFilterPreference(context, "backup_online_last_exception", exception.getMessage());
            }
            if (callback != null) {
                callback.onResult(false, ResultCallback.FAILURE);
            }
            Log.v("alex", "alex: fail: 3 : " + (callback != null));
        }

        /**
         * Uploads the units one after another: the next upload starts when the previous one
         * reports a result, success or not. Only the last result and the last unit's metadata
         * completion reach the caller.
         */
        public static void uploadAllUnits(Context context, List<AppUnit> units,
                                          int index, ResultCallback callback) {
            // Run from the backup alarm, no dialog has set the static context the helpers read.
            if (appContext == null && context != null) {
                appContext = context.getApplicationContext();
            }
            // An empty list fails at once with FAILURE.
            if (index > units.size() || units.size() == 0) {
                if (callback != null) {
                    callback.onResult(false, ResultCallback.FAILURE);
                }

                return;
            }

            AppUnit unit = units.get(index);
            // Example: uid "a1" opens "a1.db"; a null uid passes null as the name.
            AppDatabaseHelper db = AppDatabaseHelper.getInstanceForName(context,
                    unit.uid != null ? (unit.uid + ".db") : null);
            uploadBackup(context, db, unit, new ResultCallback() {
                @Override
                public void onResult(boolean result, int status) {
                    // The chain moves on whatever this unit's status was, so one failure does not
                    // stop the rest.
                    if (index + 1 < units.size()) {
                        uploadAllUnits(context, units, index + 1, callback);
                        return;
                    }

                    if (callback != null) {
                        callback.onResult(result, status);
                    }
                }

                @Override
                public void onFinished() {
                    // The last unit's stored metadata ends the run for the caller too.
                    if (index + 1 >= units.size() && callback != null) {
                        callback.onFinished();
                    }
                }
            });
        }

        /**
         * Downloads this package's own data.backup from the default bucket and imports it into the
         * default database, with download and import progress shown in one dialog. A missing
         * object is reported as no cloud backup; other errors show their message.
         */
        private void restoreOwnFromCloud() {
            // Cloud format:
            // /userId/apps/{packageId}/data.backup

            dismissedFlag = false;

            if (getActivity() == null ||
                    auth == null ||
                    auth.getCurrentUser() == null) {
                return;
            }

            if (!Helper.isNetworkConnected(currentActivity)) {
                showMessage(getView(), getContext(), getString(R.string.no_internet_connection));
                return;
            }

            ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
                    R.string.please_wait, -1);

            pd.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            // The cancel only sets dismissedFlag; the download keeps running, and onFileReady and
            // the import check the flag.
            pd.setCancelListener(this::onRestoreDialogDismissed);

            String packageId = getContext().getPackageName();
            downloadBackupFile("", auth.getCurrentUser().getUid() + "/apps/" + packageId + "/data.backup",
                    new DownloadCallback() {
                        @Override
                        public void onProgress(long transferred, long totalBytes) {
                            Activity activity = BackupDialog.currentActivity;
                            if (activity == null) {
                                return;
                            }

                            // Progress callbacks are moved to the UI thread before the dialog text
                            // is changed; with no activity they are dropped.
                            activity.runOnUiThread(() -> showDownloadProgress(pd, transferred, totalBytes));
                        }

                        @Override
                        public void onFailure(Exception error) {
                            ProgressDialogFragment.dismissSafely(pd, currentActivity);

                            // ERROR_OBJECT_NOT_FOUND means nothing has been uploaded yet for this
                            // user and package, which gets its own message.
                            String message = error instanceof StorageException && ((StorageException) error).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND
                                    ? getString(R.string.no_cloud_backup)
                                    : currentActivity.getString(R.string.error) + ": " + error.getLocalizedMessage();

                            if (getView() != null) {
                                Snackbar.make(getView(), message, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.dismiss, BackupPreferences::doNothing)
                                        .show();
                            }
                        }

                        @Override
                        public void onFileReady(File file) {
                            // A cancel during the download stops here, before the import touches
                            // the database.
                            if (isDismissed(BackupPreferences.this)) {
                                // User cancelled, do nothing
                                showMessage(getView(), getContext(), getString(R.string.operation_cancelled));
                                return;
                            }

                            if (BackupDialog.currentActivity == null) {
                                return;
                            }

                            // The default database is the target, matching the Separated-style
                            // path this flow serves.
                            AppDatabaseHelper db = AppDatabaseHelper.getInstance(currentActivity, null);
                            readBackupFile(file, null, db, new ResultCallback() {
                                @Override
                                public void onResult(boolean result, int status) {
                                    ProgressDialogFragment.dismissSafely(pd, currentActivity);

                                    if (getView() != null) {
                                        String message = getString(R.string.restore_completed);
                                        if (isDismissed(BackupPreferences.this)) {
                                            // User cancelled, do nothing
                                            message = getString(R.string.operation_cancelled);
                                        } else if (status == ResultCallback.SUCCESS) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                            builder.setTitle(R.string.restore_completed);
                                            builder.setMessage(R.string.restart_required);
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onRestartClickedDialog(dialog, which));

                                            builder.create().show();
                                        } else if (status == ResultCallback.FAILURE) {
                                            message = getString(R.string.restore_failed);
                                        }

                                        showMessage(getView(), getContext(), message);
                                    }
                                }
                            }, new AppDatabaseHelper.ProgressListener() {
                                @Override
                                public void onProgress(int processed, int total) {
                                    // Run on UI thread to update TextView
                                    Activity activity = BackupDialog.currentActivity;
                                    if (activity == null) {
                                        return;
                                    }

                                    activity.runOnUiThread(() -> showProgressText(pd, processed, total));
                                }

                                @Override
                                public boolean isCancelled() {
                                    return isDismissed(BackupPreferences.this);
                                }
                            });
                        }
                    });
        }

        /**
         * Example: 512 of 2048 bytes transferred gives "25%" on the third line, under the two
         * formatted sizes.
         */
        private void showDownloadProgress(ProgressDialogFragment pd, long transferred, long totalBytes) {
            pd.setMessage(getString(R.string.downloading) + "...\n" + Helper.formatFileSize(transferred) + "/"
                    + Helper.formatFileSize(totalBytes) + "\n" + (int) (transferred * 100.0 / totalBytes) + "%");
        }

        /**
         * Example: 30 of 120 records processed gives "30/120" and then "25%".
         */
        private void showProgressText(ProgressDialogFragment pd, int processed, int total) {
            pd.setMessage(getString(R.string.restoring) + "...\n" + processed + "/" + total + "\n"
                    + (int) (processed * 100.0 / total) + "%");
        }

        /**
         * Reads the same flag as isCancelled; being static, the anonymous callbacks pass the
         * fragment in explicitly.
         */
        private static boolean isDismissed(BackupPreferences that) {
            return that.dismissedFlag;
        }

        /**
         * Static entry used by the anonymous dialog callbacks; it calls the given fragment's
         * restoreSelected.
         */
        static void restoreSelectedFor(BackupPreferences that, List<BackupEntry> selectableApps) {
            that.restoreSelected(selectableApps);
        }

        /**
         * Opens MainActivity with FLAG_ACTIVITY_CLEAR_TASK once a single restore has succeeded.
         */
        private void onRestartClickedDialog(DialogInterface dialog, int which) {
            Intent launchIntent = new Intent(BackupPreferences.this.getContext(), MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
        }

        /**
         * Only sets the flag; the download already running continues and its handlers check the
         * flag.
         */
        private void onRestoreDialogDismissed(DialogInterface dialog, int which) {
            // Mark the flag so that the callback will not restore app unit data
            dismissedFlag = true;
        }

        /**
         * Ends the batch restore: closes the progress dialog and shows a restart alert that cannot
         * be cancelled, whatever the individual downloads and imports returned.
         */
        private void onRestoreListFinished(ProgressDialogFragment pd) {
            ProgressDialogFragment.dismissSafely(pd, currentActivity);

            AlertDialog.Builder b = new AlertDialog.Builder(currentActivity);
            b.setMessage(R.string.restart_required);
            b.setCancelable(false);
            b.setPositiveButton(android.R.string.ok, this::restartApp);
            b.create().show();
        }

        /**
         * Cancel listener for restoreSelected and restoreBackup; it only sets the flag the import
         * and result callbacks read.
         */
        private void onUriDialogDismissed(DialogInterface dialog, int which) {
            // Mark the flag so that the callback will not restore app unit data
            dismissedFlag = true;
        }

        /**
         * Opens MainActivity with FLAG_ACTIVITY_CLEAR_TASK when the batch restore's alert is
         * confirmed.
         */
        private void restartApp(DialogInterface dialog, int which) {
            Intent launchIntent = new Intent(BackupPreferences.this.getContext(), MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
        }

        /**
         * In fetchNameForUri, result is true exactly when text is non-null.
         */
        private interface StringCallback {
            void onResult(boolean result, String text);
        }

        /**
         * Dispatches by preference key; online_backup_manager and backup_path do nothing here.
         * Every click still goes on to the superclass, which handles fragment and intent
         * preferences.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            switch (preference.getKey()) {
                case "backup_to_cloud":
                    showUnitSelectionDialog();
                    break;
                case "restore_from_cloud":
                    startRestore();
                    break;
                case "restore_from_cloud_for_old_apps":
                    restoreOldApps();
                    break;
                case "online_backup_manager":
                    break;
                case "backup":
                    startCreateBackup();
                    break;
                case "backup_path":
                    break;

                case "restore":
                    openFilePicker();
                    break;

                default:
                    break;
            }

            return super.onPreferenceTreeClick(preference);
        }

        /**
         * File restore entry: resets the cancel flag, prepares a progress dialog that appears only
         * when the import starts, checks the file name, then reads the stored name and continues
         * in restoreFromUri.
         */
        public void restoreBackup(Uri uri) {
            dismissedFlag = false;

            // The progress dialog is shown once the restore task starts.
            ProgressDialogFragment pd = ProgressDialogFragment.newInstance(
                    R.string.please_wait, -1);

            pd.setCancelListener(this::onUriDialogDismissed);

            // The display name (the path when none is known) must have a dot after its first
            // character, and the text after the last dot
            // must occur inside the word "backup". "x.backup" passes; "x.json" is ignored with no
            // message.
            String path = displayNameFor(uri);
            if (path == null ||
                    path.lastIndexOf(".") <= 0 ||
                    !"backup".contains(path.subSequence(path.lastIndexOf(".") + 1, path.length()))) {
                return;
            }

            // First, read the name field, if any, and use it
            fetchNameForUri(null, uri,
                    (r, packageId) -> restoreFromUri(uri, pd, r, packageId));
        }

        /**
         * Asks the provider for the document's display name and falls back to the URI path when
         * there is no cursor, no row or a null name. The cursor is closed in every case.
         */
        private String displayNameFor(Uri uri) {
            Cursor cursor = getContext().getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor == null) {
                return uri.getPath();
            }
            try {
                String name = cursor.moveToFirst() ? cursor.getString(0) : null;
                return name != null ? name : uri.getPath();
            } finally {
                cursor.close();
            }
        }

        @Override
        public void onPause() {
            // The listener is registered only while the screen is resumed, so switch changes made
            // while it is paused do not reschedule the alarm.
            this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            // Refers to the same legacy_preferences file chosen in onCreatePreferences, so
            // registration here matches the removal in onPause.
            this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the online switch reschedules the alarm, through scheduleAutoBackup.
            if (key.equals("online_auto_backup")) {
                scheduleAutoBackup();
            } else if (key.equals("offline_auto_backup")) {
            }
        }
    }

}
