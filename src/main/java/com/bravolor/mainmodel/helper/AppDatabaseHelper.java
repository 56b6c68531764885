/*
 * Manages one on-device dictionary database through SQLiteOpenHelper. The file named by the static
 * DICTIONARY_NAME is filled by copying a bundled asset on a background AsyncTask. On a version
 * upgrade the fresh copy is written beside the live file, user tables are merged into it through
 * ATTACH, and the files are swapped. Construction runs openOrCreate at once, so building a helper
 * can start that copy; progress or failure goes to the optional ProgressCallback, and a missing
 * table reaches the ExitListener through handleMissingTable. The query methods build SQL from
 * numeric arguments and Queries templates and map cursor rows onto DictItem, CategoryInfo,
 * ThreadItem, Note and PageRef objects, while importBackup and exportData move user data to and
 * from one JSON object with matching keys.
 */
package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bravolor.mainmodel.MainActivity.ExitListener;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.dictionary.PageRef;
import app.donate.WordGeneratorDialog;
import app.notes.Note;
import app.resources.AppResources;
import app.ui.JoinHelper;
import bookmark.Folder;
import bookmark.ThreadItem;
import database.DbContract;
import db.seed.DatabaseSeeder;
import format.TextFormatter;
import logging.Logger;
import resources.IntegerResources;
import resources.StringResources;
import sql.Queries;
import text.TextNormalizer;
import ui.StrikeListTagHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Result codes returned by toggleFavorite; callers compare its result against these values,
     * and the method's own comment says which case yields which code.
     */
    public static int ACTION_INIT = 1;
    public static int ACTION_UPDATE = 2;
    public static int ACTION_RESTORE = 3;
    /**
     * Directory of the database files, ending in a slash so names can be appended. It is static
     * but rewritten by every constructor, so all helpers and the update task see the directory set
     * by the most recently built helper.
     */
    static String dataDirPath;
    /**
     * Holds the copy task started last. startUpdateTask overwrites it on each call and does not
     * check whether an earlier task is still running.
     */
    private static AsyncTask updateTask;
    /**
     * Shared helper handed out by getInstance. selectDatabaseForActiveUnit sets it to null so that
     * the next getInstance call builds a helper for the newly chosen file name.
     */
    public static AppDatabaseHelper instance;
    /**
     * True while a copy task with a listener is running. onPreExecute sets it only when a listener
     * exists, and openOrCreate reads it to hold back onCompleted while a copy is still in flight.
     */
    public static boolean updateInProgress;
    /**
     * Asset name that the update task opens and copies; the file written on disk takes the
     * DICTIONARY_NAME value instead.
     */
    private static String DATABASE_FILE_NAME = "database.db";
    /**
     * File name of the live database. It is static and mutable: selectDatabaseForActiveUnit and
     * getInstanceForName change it, the constructor hands it to SQLiteOpenHelper, and
     * getDictionaryDatabaseName rereads it on every call, so an existing helper's file checks
     * follow later changes.
     */
    public static String DICTIONARY_NAME = "dictionary66";
    /**
     * Fallback file name, used when no unit-specific or explicit name is given.
     */
    public static String defaultDatabaseName = "dictionary66";
    /**
     * Database version taken from resources; -1 means it has not been read yet. getInstance and
     * getInstanceForName load it before constructing, which matters because SQLiteOpenHelper
     * rejects a version below 1.
     */
    private static int dbVersion = -1;
    /**
     * Optional progress receiver; every use in this class checks it for null first, so a helper
     * built with no callback runs silently.
     */
    public ProgressCallback listener;
    /**
     * Receives onDictionaryTableMissing from handleMissingTable. It is public and not assigned
     * anywhere in this class; while it is null, handleMissingTable only deletes the file when
     * asked to and notifies nobody.
     */
    public ExitListener callback;
    /**
     * Scratch handle for the open and corruption checks. Each path closes it right after opening,
     * while query methods use getReadableDatabase or getWritableDatabase instead.
     */
    private SQLiteDatabase database;
    private Context context;
    /**
     * Old version recorded by onUpgrade. If a replace-mode copy fails, onPostExecute writes this
     * value back onto the database file.
     */
    private int currentVersion;
    private int newVersion;
    /**
     * Set by onUpgrade. While it is true, openOrCreate does not report onCompleted, because an
     * update copy has been started.
     */
    private boolean busy;

    /**
     * Tests existence by actually opening the file read-only at dataDirPath plus the current name.
     * Any failure to open, not just absence, counts as missing, so an unreadable file takes the
     * same path as a new install in openOrCreate. A handle that did open is closed straight away.
     */
    private boolean databaseFileExists() {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(
                    dataDirPath + getDictionaryDatabaseName(),
                    null,
                    SQLiteDatabase.OPEN_READONLY
            );
        } catch (Exception e) {
        }
        if (db != null) {
            db.close();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Resolves a name through Context.getDatabasePath. The update task passes absolute paths built
     * from dataDirPath, which getDatabasePath keeps as they are, while plain names resolve into
     * the app's database folder.
     */
    private File getDatabaseFile(String databaseName) {
        return context.getDatabasePath(databaseName);
    }

    /**
     * Reports whether bookmarkId already holds itemId. The arguments are bound with the bookmark
     * id first and the item id second, so the placeholders in Queries.BOOKMARK_ITEM_EXISTS must be
     * in that order. Any RuntimeException yields false, which lets addBookmarkItem(Folder) go on
     * to insert.
     */
    private boolean hasBookmarkItem(int itemId, int bookmarkId) {
        boolean result = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(Queries.BOOKMARK_ITEM_EXISTS, new String[]{bookmarkId + "", itemId + ""});
            result = cursor.getCount() > 0;
        } catch (RuntimeException e) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Opens or creates the file through the context with an empty DatabaseErrorHandler, which
     * takes the place of the platform's default handling, so corruption detected during the open
     * deletes nothing here. Only an exception from the open call makes this return true; a handle
     * that opened is closed afterwards.
     */
    private boolean isDatabaseCorrupt() {
        boolean result = false;
        try {
            String databaseName = getDictionaryDatabaseName();
            database = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null,
                    new DatabaseErrorHandler() {
                        public void onCorruption(SQLiteDatabase sqLiteDatabase) {
                        }
                    });
        } catch (Exception e) {
            result = true;
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
        return result;
    }

    /**
     * Accepts only text that Integer.parseInt takes, so values outside the int range or with
     * spaces count as non-numeric. onUpgrade uses it to skip malformed version pairs.
     */
    private boolean isNumeric(String string) {
        try {
            int i = Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Comparator for findSimilarItems. The target's score is passed first, which gives descending
     * order: if currentWord scores 0.9 and targetWord 0.4 against basedWord, Double.compare(0.4,
     * 0.9) is negative, so currentWord sorts ahead.
     */
    private static int compareByScore(DictItem basedWord, DictItem currentWord, DictItem targetWord) {
        double scoreCurrentWord = Helper.getSimilarity(currentWord.title, basedWord.title);
        double scoreTargetWord = Helper.getSimilarity(targetWord.title, basedWord.title);
        return Double.compare(scoreTargetWord, scoreCurrentWord);
    }

    /**
     * Verbose log under the tag database, used for lifecycle and insert tracing.
     */
    private void logDebug(String message) {
        Log.v("database", "database: " + message);
    }

    /**
     * Returns the shared helper. dbVersion is read from resources once, on the first call with
     * usable resources. A non-null callback always builds a fresh helper, which reruns
     * openOrCreate and replaces the shared one. A null callback reuses the existing helper and
     * only swaps in the given context, keeping its old listener.
     */
    public synchronized static AppDatabaseHelper getInstance(Context context, ProgressCallback progressCallback) {
        if (dbVersion < 0 && context != null && context.getResources() != null)
            dbVersion = context.getResources().getInteger(IntegerResources.databaseVersion);
        if (instance == null) {
            instance = new AppDatabaseHelper(context, progressCallback);
        } else {
            if (progressCallback != null) {
                instance = new AppDatabaseHelper(context, progressCallback);
            } else {
                instance.context = context;
            }
        }
        return instance;
    }

    /**
     * Starts the copy in replace mode. onUpgrade calls it for a matching forced pair, and the
     * effect is the same as its fallback call.
     */
    private void forceUpdate() {
        startUpdateTask(true);
    }

    /**
     * Reads the static name on every call, so file checks, handleMissingTable and the update task
     * act on the current DICTIONARY_NAME even if it changed after this helper was built.
     */
    private String getDictionaryDatabaseName() {
        return DICTIONARY_NAME;
    }

    /**
     * Building a helper has side effects: it rewrites the shared dataDirPath and runs
     * openOrCreate, which may start an asynchronous copy, so the constructor can return before the
     * file has any content.
     */
    public AppDatabaseHelper(Context context, ProgressCallback progressCallback) {
        // The name and version are fixed for SQLiteOpenHelper at this point, while the file checks
        // below reread DICTIONARY_NAME through getDictionaryDatabaseName.
        super(context, DICTIONARY_NAME, null, dbVersion);
        this.context = context;

        listener = progressCallback;
        busy = false;
        // Assigned through this, but the field is static: every new helper resets the directory
        // for all instances.
        this.dataDirPath = context.getApplicationInfo().dataDir + "/databases/";

        logDebug("init database file");

        openOrCreate();
    }

    /**
     * Empty hook; notifyClosed calls it at the end of a copy task that did not fail.
     */
    private void onPrepare() {
    }


    /**
     * Copies the bundled asset database to disk on a background task. With forceUpdate false the
     * bytes go straight to the live file name. With true they go to a .new file, user data from
     * the live file is merged into it, and then the files are swapped. The task reaches the
     * helper's private state through the static accessors further down.
     */
    private void startUpdateTask(boolean forceUpdate) {
        // Each call replaces updateTask and starts a new copy; execute passes forceUpdate as the
        // only Boolean argument.
        updateTask = new AsyncTask<Boolean, Long, Integer>() {
            // Copy mode for this run. doInBackground takes it from the execute argument, and
            // onPostExecute reads it again to pick the failure handling.
            boolean replaceExisting;
            // Destination of the copy. In non-replace mode it is the live file itself, which is
            // why a failed copy later deletes the live path.
            String tempPath;
            // totalSize is the expected byte count from a string resource and lastPercent the last
            // percentage sent. Both are set in onPreExecute only when a listener exists, which is
            // also the only case in which onProgressUpdate uses them.
            long totalSize;
            long lastPercent;

            @Override
            protected Integer doInBackground(Boolean... booleanArray) {
                replaceExisting = booleanArray[0];

                // Example: for the name dictionary66, replace mode writes to dataDirPath plus
                // dictionary66.new, and the other mode writes to dataDirPath plus dictionary66.
                tempPath = replaceExisting
                        ? dataDirPath + databaseNameOf(AppDatabaseHelper.this) + ".new"
                        : dataDirPath + databaseNameOf(AppDatabaseHelper.this);
                if (replaceExisting) {
                    // The updating message is sent only in replace mode, after the preparing
                    // message that onPreExecute sent.
                    if (listener != null) listener.onMessage(
                            contextOf(AppDatabaseHelper.this).getResources().getString(StringResources.updatingDatabaseMessage)
                    );
                    // remove what an earlier copy may have left behind
                    try {
                        {
                            databaseFileOf(AppDatabaseHelper.this, tempPath).delete();
                            // The -journal file beside that path is removed as well, so nothing
                            // from an earlier run stays next to the new copy.
                            if (databaseFileOf(AppDatabaseHelper.this, tempPath + "-journal").exists()) {
                                databaseFileOf(AppDatabaseHelper.this, tempPath + "-journal").delete();
                            }
                        }
                    } catch (Exception exe) {
                        // A failed cleanup is only recorded; the copy below still runs.
                        FirebaseCrashlytics.getInstance().recordException(exe);
                        exe.printStackTrace();
                    }
                }
                try {
                    // Opens the asset and writes it to tempPath; FileOutputStream creates the file
                    // or truncates an existing one.
                    InputStream databaseInputStream =
                            contextOf(AppDatabaseHelper.this).getAssets().open(getAssetDatabaseName());
                    FileOutputStream databaseOutputStream =
                            new FileOutputStream(tempPath);

                    // The stream is read in 1024-byte chunks, and each chunk adds to the running
                    // total that is sent to publishProgress.
                    byte[] buffer = new byte[1024];
                    int length;
                    long currentLength = 0;

                    // The loop stops when read returns -1 at the end of the stream.
                    while ((length = databaseInputStream.read(buffer)) > 0) {
                        {
                            databaseOutputStream.write(buffer, 0, length);
                            currentLength += length;
                        }
                        // Progress is published per chunk as a cumulative byte count, e.g. 3072
                        // after three full chunks. onProgressUpdate turns it into a percentage and
                        // drops repeats.
                        publishProgress(currentLength);
                    }
                    databaseOutputStream.flush();
                    databaseOutputStream.close();
                    databaseInputStream.close();
                } catch (Exception exe) {
                    exe.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(exe);
                    // Any exception, such as a missing asset or an I/O error while writing, ends
                    // with -1, which onPostExecute treats as failure.
                    return -1;
                }
                // Zero is the only success value.
                return 0;
            }

            // Runs on the main thread after the copy. A nonzero result cleans up and reports
            // failure. Zero merges the data and swaps the files when a .new copy exists, then
            // reports success.
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result != 0) {
                    try {
                        {
                            // The partial file at tempPath is removed: in replace mode that is the
                            // .new copy, and in first-install mode it is the live file itself.
                            databaseFileOf(AppDatabaseHelper.this, tempPath).delete();
                            if (databaseFileOf(AppDatabaseHelper.this, tempPath + "-journal")
                                    .exists()) {
                                databaseFileOf(AppDatabaseHelper.this, tempPath + "-journal")
                                        .delete();
                            }
                        }
                    } catch (Exception exe) {
                        FirebaseCrashlytics.getInstance().recordException(exe);
                        exe.printStackTrace();
                    }
                    if (replaceExisting) {
                        // The old version recorded by onUpgrade is written back into the live
                        // file, so a later open sees a version below the current one and onUpgrade
                        // runs again.
                        try {
                            AppDatabaseHelper.this.getReadableDatabase();
                            SQLiteDatabase db = AppDatabaseHelper.this.getWritableDatabase();
                            db.setVersion(versionOf(AppDatabaseHelper.this));
                            db.close();
                        } catch (Exception exe) {
                            FirebaseCrashlytics.getInstance().recordException(exe);
                            exe.printStackTrace();
                        }
                    }

                    if (listener != null) {
                        // The flag is cleared only on this branch because onPreExecute sets it
                        // only when a listener exists. The result is always -1 here, since
                        // doInBackground returns only 0 or -1.
                        updateInProgress = false;
                        listener.onFailure(result);
                    } else {
                        // Without a listener the failure is shown as a short toast using the error
                        // message resource.
                        Toast.makeText(contextOf(AppDatabaseHelper.this), StringResources.databaseErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                    // Returning here skips notifyClosed, so onPrepare runs only after a successful
                    // copy.
                    return;
                } else {
                    // A .new file exists after a replace-mode copy. In first-install mode the copy
                    // went to the live name, so this block is skipped.
                    File newFile = databaseFileOf(AppDatabaseHelper.this, dataDirPath + databaseNameOf(AppDatabaseHelper.this) + ".new");
                    if (newFile.exists()) {
                        SQLiteDatabase db = null;
                        try {
                            // The helper's own connection opens the live file, which still holds
                            // the user data. The new copy is then attached as AttachedDB, so
                            // statements can read the live tables and write into the copy.
                            db = AppDatabaseHelper.this.getWritableDatabase();
                            // The path of the copy is bound as an argument rather than spliced
                            // into the SQL text.
                            db.execSQL("ATTACH DATABASE ? as AttachedDB",
                                    new String[]{
                                            databaseFileOf(AppDatabaseHelper.this, dataDirPath + databaseNameOf(AppDatabaseHelper.this) + ".new").getPath()
                                    });
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        // If opening the live file failed, db stays null and the merge, detach and
                        // file swap are all skipped; the reopen further below still runs.
                        if (db != null) {
                            // map user data to the item ids of the new database
                            try {
                                // ids_convettor is named without a schema, so SQLite looks for it
                                // in the live database before the attached copy. An old id with no
                                // row there becomes NULL through the empty subquery: a favorite on
                                // item 120 becomes 135 when 120 maps to 135, and NULL when 120 is
                                // absent.
                                db.execSQL("UPDATE favorite set f_i_id = (select newid from ids_convettor where oldid=f_i_id)");
                                db.execSQL("UPDATE history set hi_i_id = (select newid from ids_convettor where oldid=hi_i_id)");
                                db.execSQL("UPDATE bookmark_items set bi_i_id = (select newid from ids_convettor where oldid=bi_i_id)");
                                db.execSQL("UPDATE note set n_i_id = (select newid from ids_convettor where oldid=n_i_id)");

                                // delete user data where item_id is not in ids_convertor

                                db.execSQL("DELETE FROM favorite where f_i_id is null");
                                db.execSQL("DELETE FROM history where hi_i_id is null");
                                db.execSQL("DELETE FROM bookmark_items where bi_i_id is null");
                                db.execSQL("DELETE FROM note where n_i_id is null");
                            } catch (SQLException exe) {
                                // These remaps and deletes share one try, so a failure stops the
                                // remaining statements of this group. The table copies below each
                                // have their own try and still proceed.
                                exe.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(exe);
                            }
                        try {
                            // Each table is copied from live to attached with INSERT ... SELECT *,
                            // which relies on both databases having the same column order for that
                            // table. A failing table is recorded and the next one is still tried;
                            // items_from_user is copied without an id remap.
                            db.execSQL("INSERT INTO AttachedDB.items_from_user SELECT * FROM items_from_user");
                        } catch (SQLException exe) {
                            exe.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exe);
                        }

                        try {
                            db.execSQL("INSERT INTO AttachedDB.favorite SELECT * FROM favorite");
                        } catch (SQLException exe) {
                            exe.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exe);
                        }

                        try {
                            db.execSQL("INSERT INTO AttachedDB.bookmark_items SELECT * FROM bookmark_items");
                        } catch (SQLException exe) {
                            exe.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exe);
                        }

                        try {
                            db.execSQL("INSERT INTO AttachedDB.bookmarks SELECT * FROM bookmarks");
                        } catch (SQLException exe) {
                            exe.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exe);
                        }

                        try {
                            db.execSQL("INSERT INTO AttachedDB.history SELECT * FROM history");
                        } catch (SQLException exe) {
                            exe.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exe);
                        }
                        try {
                            db.execSQL("INSERT INTO AttachedDB.note SELECT * FROM note");
                        } catch (SQLException exe) {
                            exe.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exe);
                        }
                        try {
                            db.execSQL("INSERT INTO AttachedDB.edit SELECT * FROM edit");
                        } catch (SQLException exe) {
                            exe.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exe);
                        }

                        // The copy is detached and the connection closed before any rename, so the
                        // helper holds no handle on either file while they are moved.
                        db.execSQL("DETACH AttachedDB");
                        db.close();

                        // The swap keeps a fallback: the live file is renamed to .old unless a
                        // .old already exists, the .new copy takes the live name, and .old is
                        // deleted only when that second rename succeeded.
                        File currentFile = databaseFileOf(AppDatabaseHelper.this, dataDirPath + databaseNameOf(AppDatabaseHelper.this));
                        File oldFile = new File(dataDirPath + databaseNameOf(AppDatabaseHelper.this) + ".old");
                        if (currentFile.exists() && !oldFile.exists())
                            currentFile.renameTo(oldFile);
                        if (newFile.exists()) {
                            if (newFile.renameTo(databaseFileOf(AppDatabaseHelper.this, dataDirPath + databaseNameOf(AppDatabaseHelper.this)))
                            ) {
                                oldFile.delete();
                            }
                        }
                        }
                        try {
                            // Reopening through the helper runs onOpen against the file now at the
                            // live name, and the handle is closed at once.
                            AppDatabaseHelper.this.getWritableDatabase().close();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    if (listener != null) {
                        // Success is signalled through onCancelled; onCompleted is sent only from
                        // openOrCreate, when no copy was needed.
                        listener.onCancelled();
                    }
                    // Cleared here whether or not a listener exists.
                    updateInProgress = false;
                }
                // Runs the empty onPrepare hook after a task that did not fail.
                notifyClosed(AppDatabaseHelper.this);
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                super.onProgressUpdate(progress);
                if (listener != null) {
                    // Worked example: with totalSize 2,000,000 and 500,000 bytes copied, percent
                    // is 25. Later chunks that still give 25 are dropped, so the 1 KB buffer does
                    // not flood the listener with repeated values.
                    long percent = progress[0] * 100 / totalSize;
                    if (percent > lastPercent) {
                        listener.onProgressUpdate(percent, progress[0]);
                        lastPercent = percent;
                    }
                }
            }

            // Runs on the main thread before doInBackground. The expected size is a decimal string
            // resource parsed as a long, and onChunkReady receives it together with 100 as the
            // percent scale.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (listener != null) {
                    totalSize = Long.parseLong(contextOf(AppDatabaseHelper.this).getResources().getString(StringResources.databaseSize));
                    listener.onChunkReady(totalSize, 100);
                    listener.onMessage(contextOf(AppDatabaseHelper.this).getResources().getString(StringResources.preparingDatabaseMessage));
                    lastPercent = 0;
                    // Marked in progress only when a listener is present; openOrCreate and the
                    // failure path rely on that pairing.
                    updateInProgress = true;
                }
            }
        }.execute(forceUpdate);
    }

    /**
     * With true, the database file at dataDirPath plus the current name is deleted before the
     * ExitListener hears about it; with false only the listener is notified. Callers pass true
     * when a query failed with a missing-table message.
     */
    private void handleMissingTable(boolean deleteDatabase) {
        if (deleteDatabase) {
            context.deleteDatabase(dataDirPath + getDictionaryDatabaseName());
        }
        if (this.callback != null) this.callback.onDictionaryTableMissing();
    }

    /**
     * Chooses which database file later helpers open. The shared instance is dropped first, so the
     * next getInstance builds a helper for the new name; the old helper is not closed here. A
     * Single app type names the file after the active unit's uid plus .db, and every other type
     * uses the default name.
     */
    public static void selectDatabaseForActiveUnit(Context context) {
        instance = null;


        AppUtils.AppType type = AppUtils.getAppType(context);
        if (type == AppUtils.AppType.Single) {
            AppUnit unit = DictionaryConfiguration.getActiveAppUnit(context);
            DICTIONARY_NAME = unit != null ? unit.getUid() + ".db" : "";
        } else if (type == AppUtils.AppType.Separated) {
            DICTIONARY_NAME = defaultDatabaseName;
        } else {
            DICTIONARY_NAME = defaultDatabaseName;
        }
    }

    private void openOrCreate() {
        // Three outcomes. No openable file means one is created and the asset copied into it. An
        // existing file that fails to open is deleted and recopied. Otherwise the database is
        // opened once through the helper, so onCreate or onUpgrade can run.
        if (!databaseFileExists()) {
            // database file does not exist inside data folder
            // create an empty one, then copy the bundled database over it
            try {
                database = context.openOrCreateDatabase(getDictionaryDatabaseName(), Context.MODE_PRIVATE, null,
                        new DatabaseErrorHandler() {
                            public void onCorruption(SQLiteDatabase sqLiteDatabase) {
                            }
                        }
                );
            } catch (SQLiteFullException exe) {
                // Full storage and any other failure are handled alike: the file is deleted,
                // failure code 2 goes to the listener, and no copy is started.
                FirebaseCrashlytics.getInstance().recordException(exe);

                context.deleteDatabase(dataDirPath + getDictionaryDatabaseName());
                exe.printStackTrace();
                if (listener != null) {
                    listener.onFailure(2);
                }
                return;
            } catch (Exception exe) {
                FirebaseCrashlytics.getInstance().recordException(exe);

                context.deleteDatabase(dataDirPath + getDictionaryDatabaseName());
                exe.printStackTrace();
                if (listener != null) {
                    listener.onFailure(2);
                }
                return;
            }
            if (database != null) {
                database.close();
            }
            // First-install copy in non-replace mode. The asset bytes overwrite the empty file
            // just created, asynchronously, so the database is not ready when the constructor
            // returns.
            startUpdateTask(false);
        } else if (isDatabaseCorrupt()) {
            // A file that cannot be opened is deleted and recreated empty, then filled by the same
            // first-install copy. This open passes no custom error handler.
            context.deleteDatabase(dataDirPath + getDictionaryDatabaseName());
            database = context.openOrCreateDatabase(getDictionaryDatabaseName(), Context.MODE_PRIVATE, null);
            database.close();
            startUpdateTask(false);
        } else {
            // Opening through the helper compares versions and may call onUpgrade, which sets busy
            // and starts a replace-mode copy before this line returns.
            database = getWritableDatabase();
            database.close();

            // onCompleted is reported only when nothing is being copied: busy covers an upgrade
            // just triggered, and updateInProgress covers a copy task still running.
            if (!busy && !updateInProgress && listener != null) listener.onCompleted();
        }
    }

    /**
     * Static accessors that let the anonymous update task read the helper's private context,
     * version, name and file paths and call its hook; each one forwards to the given instance.
     */
    static Context contextOf(AppDatabaseHelper instance) {
        return instance.context;
    }

    static int versionOf(AppDatabaseHelper instance) {
        return instance.currentVersion;
    }

    static void notifyClosed(AppDatabaseHelper instance) {
        instance.onPrepare();
    }

    static String databaseNameOf(AppDatabaseHelper instance) {
        return instance.getDictionaryDatabaseName();
    }

    static File databaseFileOf(AppDatabaseHelper instance, String fileName) {
        return instance.getDatabaseFile(fileName);
    }

    static String getAssetDatabaseName() {
        return DATABASE_FILE_NAME;
    }


    /**
     * Receives copy and open events: onChunkReady once with the expected byte total and 100,
     * onMessage with status text, onProgressUpdate as the percent rises, onFailure with 2 from
     * openOrCreate or -1 from the copy, onCancelled after a successful copy, and onCompleted when
     * the database was ready without copying.
     */
    public interface ProgressCallback {

        void onProgressUpdate(long percent, long current);

        void onChunkReady(long current, int percenChunk);

        void onCompleted();

        void onCancelled();

        void onMessage(String message);

        void onFailure(int errorCode);
    }

    /**
     * Next free item id, taken as the highest id plus one; e.g. a maximum of 5400 gives 5401. It
     * stays -1 when the query returns no row or throws.
     */
    private int nextItemId() {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = Queries.MAX_ITEM_ID;
        Cursor cursor = null;
        int id = -1;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                int maxId = cursor.getInt(0);
                id = maxId + 1;
            }
        } catch (RuntimeException exp) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Stores a user-created item in items_from_user. The id from nextItemId is written back into
     * item.id, and body is set from description with the platform default charset, so callers such
     * as importBackup can use item.id afterwards. Returns true when insert gave a row id of 0 or
     * more.
     */
    public boolean insertUserItem(DictItem item) {
        SQLiteDatabase db = getWritableDatabase();
        int id = nextItemId();
        item.id = id;
        item.body = item.description.getBytes();
        // The title is normalized and then turned into the search form stored in iu_s_title, while
        // iu_title keeps the title as given.
        String removeAccentTitle = Helper.normalizeText(item.title, context);
        String searchTitle = Helper.buildSearchQuery(context, removeAccentTitle);
        ContentValues contentValue = new ContentValues();
        contentValue.put("iu_i_id", id);
        contentValue.put("iu_lang", item.lang);
        contentValue.put("iu_title", item.title);
        contentValue.put("iu_s_title", searchTitle);
        contentValue.put("iu_body", item.body);
        long res = db.insert("items_from_user", null, contentValue);
        return res >= 0;
    }

    /**
     * Candidate search for getSimilarItems. SQL keeps other single-word titles that start with the
     * same character, in the same language when two languages are supported. The Java sort then
     * ranks them by similarity to basedWord's title, and the top four are returned.
     */
    public List findSimilarItems(DictItem basedWord) {
        String query = basedWord.title;
        // Null, blank and one-character titles return an empty list before any query runs.
        if (query == null || query.trim().equals("") || query.length() == 1) {
            return new ArrayList<DictItem>();
        }
        String firstChar = query.substring(0, 1);
        StringBuilder charList = new StringBuilder();
        for (char c : query.toCharArray()) {
            charList.append(charList.length() > 0 ? "," : "").append("'").append(c).append("'");
        }
        Logger.debug("fist character: %s", firstChar);
        Logger.debug("char list: %s", charList);
        List<String> selectString = new ArrayList<>();
        List<String> whereString = new ArrayList<>();
        int i = 0;
        while (i < query.length()) {
            selectString.add("substr(" + "ii_i_title" + ", " + (i + 1) + ",1) a" + (i + 1));
            whereString.add("a" + (i + 1) + " IN (" + charList + ")");
            i++;
        }
        // The 400-row LIMIT is applied by SQL before the similarity sort, so only those rows are
        // ranked. basedWord.id and lang are concatenated as numbers, and the first character goes
        // through the bound LIKE prefix.
        String selectQuery = "SELECT * "
                + " FROM items_info WHERE "
                + " " + "ii_i_title" + " LIKE ?"
                + " AND " + "ii_i_title" + " NOT LIKE '% %'"
                + " AND " + "ii_i_id" + " != " + basedWord.id + " "
                + (AppUtils.isTwoLanguageSupported(context) ? " AND " + "ii_lang" + " = " + basedWord.lang : " ")
                + " LIMIT 0, 400";
        Logger.debug("select query: " + selectQuery);
        List<DictItem> words = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The bound argument is the first character plus %, e.g. b% for a title starting with
            // b.
            cursor = db.rawQuery(selectQuery, new String[]{firstChar + "%"});
        } catch (RuntimeException exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);

            // A missing table deletes the file through handleMissingTable(true); any other query
            // failure only notifies the listener.
            handleMissingTable(exp.getMessage().substring(0, 14).equals("no such table:"));
            return new ArrayList<>();
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int i_id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    String i_title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    // Only id and title are read; the two trailing constructor arguments are
                    // zeros.
                    DictItem newWord = new DictItem(i_id, i_title, 0, 0);
                    words.add(newWord);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException exp) {
            // keep the rows read so far
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // compareByScore puts higher similarity first.
        Collections.sort(words, (o1, o2) -> compareByScore(basedWord, o1, o2));
        if (words.size() > 0) {
            // At most four items are kept; subList returns a view of the sorted list.
            return words.subList(0, Math.min(4, words.size()));
        }
        return new ArrayList<>();
    }

    /**
     * Points the shared DICTIONARY_NAME at refDatabase, or at the default for null or empty, and
     * returns a new helper with no listener. It does not replace the shared instance, but the name
     * change still reaches existing helpers because they reread DICTIONARY_NAME.
     */
    public static synchronized AppDatabaseHelper getInstanceForName(Context context, String refDatabase) {
        DICTIONARY_NAME = refDatabase == null || refDatabase.isEmpty() ? defaultDatabaseName : refDatabase;

        if (dbVersion < 0 && context != null && context.getResources() != null)
            dbVersion = context.getResources().getInteger(IntegerResources.databaseVersion);
        return new AppDatabaseHelper(context, null);
    }

    /**
     * Adds a history row with an explicit created date; importBackup passes the values from each
     * item's history array. Returns the new row id or -1.
     */
    public long insertHistory(int itemId, int histime) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("hi_i_id", itemId);
        contentValues.put("hi_created_date", histime);
        return db.insert("history", null, contentValues);
    }

    /**
     * Returns the id of the item after, before or at random from the given item,
     * within the given filters
     * @param filters list of filters to use to the query
     * @param generatorType next/previous/random
     * @param word the id of the current item
     * @return id of the found item, or -1
     */
    public int findAdjacentItemId(List filters, WordGeneratorDialog.GeneratorType generatorType, int word) {
        // Holds the ALL filter if present; when it is, every other filter is ignored below.
        SearchFilters.SearchFilter allFilter = null;

        // indexOf relies on SearchFilter equality matching on the filter type, so a fresh
        // SearchFilter of a type finds the caller's instance; the casts below assume the found
        // instance has the matching subclass.
        int filterPosition = filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.ALL));
        if (filterPosition > -1) {
            allFilter = (SearchFilters.SearchFilter) filters.get(filterPosition);
        }

        filterPosition = filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.FAVORITE));
        SearchFilters.SearchFilter      favoriteFilter     = (filterPosition > -1) ? (SearchFilters.SearchFilter)     filters.get(filterPosition) : null;

        filterPosition = filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.BOOKMARK));
        SearchFilters.BookmarkFilter    bookmarkFilter   = (filterPosition > -1) ? (SearchFilters.BookmarkFilter)   filters.get(filterPosition) : null;

        filterPosition = filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.HISTORY));
        SearchFilters.HistoryFilter     historyFilter    = (filterPosition > -1) ? (SearchFilters.HistoryFilter)    filters.get(filterPosition) : null;

        filterPosition = filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.NOTE));
        SearchFilters.SearchFilter      noteFilter       = (filterPosition > -1) ? (SearchFilters.SearchFilter)     filters.get(filterPosition) : null;

        filterPosition = filters.indexOf(new SearchFilters.SearchFilter(SearchFilters.FilterType.CATEGORY));
        SearchFilters.BookmarkFilter    categoryFilter   = (filterPosition > -1) ? (SearchFilters.BookmarkFilter)   filters.get(filterPosition) : null;

        // Compared below against 3 for favorites, 8 for notes, 5 for bookmarks, 2 for history and
        // 1 for category; only the filter whose code matches follows a stored sort.
        int sortType = AppUtils.getLastDescriptionSource(this.context);

        // Default ascending order; a filter branch may replace it with the stored sort type.
        String customOrderType = Queries.SORT_ASC;

        // queryJoins collects LEFT JOINs, and wheres collects filter conditions that are later
        // ORed. wheresJoined collects position conditions relative to the current item, which are
        // ANDed, and orders collects the ORDER BY terms.
        List queryJoins = new ArrayList();
        List wheres = new ArrayList();
        List wheresJoined = new ArrayList();
        List extraColumns = new ArrayList();
        List extraClauses = new ArrayList();
        List orders = new ArrayList();

        // Default sort column, kept when no branch chooses another.
        String customOrderColumn = "ii_i_id";

        // ALL excludes every other filter; otherwise the filters below add up, with their where
        // clauses ORed, while each later filter whose list sort is active overwrites the sort
        // column and type.
        if (allFilter != null) {
            // With the ALL filter only the id position is used; other filters in the list are
            // ignored and the order stays ii_i_id.
            wheresJoined.add("( ii_i_id" + (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? "<" : ">") + word + " )");
            // A priority of 2 means no language restriction; any other value is compared with
            // ii_lang.
            if (allFilter.language != 2) {
                // The language number is concatenated into the SQL, e.g. language 1 adds ii_lang =
                // 1.
                wheres.add(" ii_lang = " + allFilter.language + " ");
            }
        } else {
            // favorite filter
            if (favoriteFilter != null) {
                // The favorite table is joined so f_id is available for the stored favorites sort;
                // membership itself is tested through the ii_fav flag.
                queryJoins.add(" LEFT JOIN favorite ON f_i_id = ii_i_id ");
                wheres.add(" ii_fav = 1 ");

                // When the favorites are listed, the stored sort of that list is followed
                if (sortType == 3) {
                    customOrderColumn = (String) AppUtils.getPreferenceValue(context, "last_favorite_sort_column", "f_id");
                    customOrderType = (String) AppUtils.getPreferenceValue(context, "last_favorite_sort_type", Queries.SORT_DESC);

                    // For TYPE_PREVIOUS both the comparison and the ORDER BY are flipped: in an
                    // ascending list "previous" means the largest value below the current one,
                    // e.g. ids 3,5,8 from 5 gives "<" and DESC, so 3.
                    String sortDir = generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ?
                            (customOrderType.endsWith(Queries.SORT_ASC) ? "<" : ">") : // reversed for TYPE_PREVIOUS
                            (customOrderType.endsWith(Queries.SORT_ASC) ? ">" : "<");

                    if (customOrderColumn.equals("f_id")) {
                        // The current item's own f_id is looked up by subquery, so the test
                        // compares against where that item sits in the favorites order.
                        wheresJoined.add("( f_id" + sortDir + " (SELECT f_id FROM favorite WHERE f_i_id = " + word + ") )");
                    } else if (customOrderColumn.equals("ii_i_title")) {
                        // the order is based on the item title (alphabetical order)
                        wheresJoined.add("( ii_i_title" + sortDir + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + word + ") )");
                    }

                } else {
                    customOrderColumn = "ii_i_id";
                }
            } else {
                customOrderColumn = "ii_i_id";
            }

            // note filter
            if (noteFilter != null) {
                // The note table is joined for n_updated_date; membership is tested through
                // ii_note.
                queryJoins.add(" LEFT JOIN note ON n_i_id = ii_i_id ");
                wheres.add(" ii_note = 1 ");

                // sortType 8 makes the step follow the stored notes sort.
                if (sortType == 8) {
                    customOrderColumn = (String) AppUtils.getPreferenceValue(context, "last_note_sort_column", "n_updated_date");
                    customOrderType = (String) AppUtils.getPreferenceValue(context, "last_note_sort_type", Queries.SORT_DESC);

                    String sortDir = generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ?
                            (customOrderType.endsWith(Queries.SORT_ASC) ? "<" : ">") : // reversed for TYPE_PREVIOUS
                            (customOrderType.endsWith(Queries.SORT_ASC) ? ">" : "<");

                    if (customOrderColumn.equals("n_updated_date")) {
                        wheresJoined.add("( n_updated_date" + sortDir + " (SELECT n_updated_date FROM note WHERE n_i_id = " + word + ") )");
                    } else if (customOrderColumn.equals("ii_i_title")) {
                        // the order is based on the item title (alphabetical order)
                        wheresJoined.add("( ii_i_title" + sortDir + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + word + ") )");
                    }

                }
            }

            // bookmark filter
            if (bookmarkFilter != null) {
                // SQL keywords are case-insensitive, so this join works like the others.
                queryJoins.add(" lEFT JOIN bookmark_items ON bi_i_id = ii_i_id ");

                // no bookmark ids, or -1 among them, means any bookmark
                if (bookmarkFilter.bookmarkIds != null && bookmarkFilter.bookmarkIds.size() > 0) {
                    // indexOf(-1) boxes -1 to an Integer, so it finds an Integer element equal to
                    // -1.
                    if (bookmarkFilter.bookmarkIds.indexOf(-1) > -1) {
                        wheres.add(" bi_b_id IS NOT NULL ");
                    } else {
                        for (Object i : bookmarkFilter.bookmarkIds) {
                            // Each id adds its own condition to wheres, and they are ORed later:
                            // ids [4, 9] give bi_b_id = 4 OR bi_b_id = 9.
                            wheres.add(" bi_b_id = " + ((int) i) + " ");
                        }
                    }
                } else {
                    wheres.add(" bi_b_id IS NOT NULL ");
                }

                // When the bookmarks are listed, the stored sort of that list is followed
                if (sortType == 5) {

                    // A stored column other than bi_id or ii_i_title adds no position condition
                    // but still becomes the ORDER BY column.
                    customOrderColumn = (String) AppUtils.getPreferenceValue(context, "last_bookmark_sort_column", "bi_created_date");
                    customOrderType = (String) AppUtils.getPreferenceValue(context, "last_bookmark_sort_type", Queries.SORT_DESC);

                    String sortDir = generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? // reversed for TYPE_PREVIOUS
                            (customOrderType.equals(Queries.SORT_ASC) ? "<" : ">") :
                            (customOrderType.equals(Queries.SORT_ASC) ? ">" : "<");


                    // The position is looked up in the bookmark currently shown, because the same
                    // item can sit in several bookmarks with different bi_id values.
                    int bookmarkId = AppUtils.getLastBookmarkSource(context);
                    if (customOrderColumn.equals("bi_id")) {
                        // Example: with bookmark 6 shown, the current item stored there as bi_id
                        // 40 and a descending order, TYPE_NEXT picks the item with the largest
                        // bi_id below 40.
                        wheresJoined.add("( bi_id" + sortDir + " (SELECT bi_id FROM bookmark_items WHERE bi_i_id = " + word + " AND bi_b_id = " + bookmarkId + ") )");
                    } else if (customOrderColumn.equals("ii_i_title")) {
                        // the order is based on the item title (alphabetical order)
                        wheresJoined.add("( ii_i_title" + sortDir + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + word + ") )");
                    }
                }
            }

            // history filter
            if (historyFilter != null) {
                String historyFilterConditionStr;
                if (historyFilter.period == SearchFilters.HistoryPeriod.DAY) {
                    // Times are compared in seconds: now in ms minus 86400000 (one day) divided by
                    // 1000; the week and month cases use 7 and 30 days.
                    historyFilterConditionStr = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 86400000L) / 1000L) + " ";
                } else if (historyFilter.period == SearchFilters.HistoryPeriod.WEEK) {
                    historyFilterConditionStr = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 604800000L) / 1000L) + " ";
                } else if (historyFilter.period == SearchFilters.HistoryPeriod.MONTH) {
                    historyFilterConditionStr = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 2592000000L) / 1000L) + " ";
                } else {
                    // With no period any item that has a history row matches.
                    historyFilterConditionStr = " hi_id IS NOT NULL ";
                }

                // sortType 2 makes the step follow the stored history sort, including the
                // view-count order.
                if (sortType == 2) {
                    customOrderColumn = (String) AppUtils.getPreferenceValue(this.context, "last_history_sort_column", "hi_created_date");
                    customOrderType = (String) AppUtils.getPreferenceValue(this.context, "last_history_sort_type", Queries.SORT_DESC);

                    String sortDir = generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ?
                            (customOrderType.endsWith(Queries.SORT_ASC) ? "<" : ">") : (customOrderType.endsWith(Queries.SORT_ASC) ? ">" : "<");

                    if (customOrderColumn.equals("viewcount")) {
                        // items with the same view count are ordered by their last view
                        wheresJoined.add(" (viewcount" + sortDir + " (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + word + " ) OR" +
                                " ( viewcount = (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + word + " ) " +
                                " AND hi_created_date" + sortDir + " (SELECT hi_created_date FROM history hh where hh.hi_i_id = " + word + " ORDER BY hh.hi_created_date DESC LIMIT 1)) ) ");

                        // Tie-breaker on hi_created_date, flipped for TYPE_PREVIOUS like the main
                        // key so both keys move in the same direction.
                        orders.add(" hi_created_date " + (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? ( customOrderType.equals(Queries.SORT_ASC) ? Queries.SORT_DESC : Queries.SORT_ASC) : customOrderType) + " ");

                    } else if (customOrderColumn.equals("hi_created_date")) {
                        // The current item's latest view time is the reference, taken with ORDER
                        // BY ... DESC LIMIT 1.
                        wheresJoined.add(" hi_created_date" + sortDir + " (SELECT hi_created_date FROM history hh WHERE hh.hi_i_id = " + word + " ORDER BY hh.hi_created_date DESC LIMIT 1 ) ");
                    } else if (customOrderColumn.equals("hi_id")) {
                        wheresJoined.add(" hi_id" + sortDir + " (SELECT hi_id FROM history hh WHERE hh.hi_i_id = " + word + " ORDER BY hh.hi_id DESC LIMIT 1 ) ");
                    } else if (customOrderColumn.equals("ii_i_title")) {
                        wheresJoined.add("( ii_i_title" + sortDir + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + word + ") )");
                    }
                }

                // The period condition goes into wheres. The grouped history subquery joined next
                // leaves out the current word, so each other item gets at most one joined row with
                // its view count.
                wheres.add(historyFilterConditionStr);

                // one row per item, with its view count
                queryJoins.add(" LEFT JOIN (SELECT hi_id,hi_i_id, hi_created_date, count(*) viewcount FROM history WHERE hi_i_id != " + word + " GROUP BY hi_i_id ORDER BY hi_created_date) ON hi_i_id = ii_i_id ");
            }

            // category filter
            if (categoryFilter != null) {
                // The category filter is cast to BookmarkFilter, and its bookmarkIds list is read
                // as category ids.
                if (categoryFilter.bookmarkIds != null) {
                    for (Integer i : (List<Integer>) categoryFilter.bookmarkIds) {
                        // Negative category ids are skipped, so a list holding only -1 adds no
                        // category condition.
                        if (i > -1) {
                            // Each category adds a condition on ii_col_int_2 that is ORed with the
                            // rest.
                            wheres.add(" ii_col_int_2 = " + i + " ");
                        }
                    }
                }
                // In the category list the order is always ascending by id, whatever sort was
                // stored.
                if (sortType == 1) {
                    // In the category list the id is both the position test and the sort column.
                    customOrderType = Queries.SORT_ASC;
                    wheresJoined.add("( ii_i_id" + (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? "<" : ">") + word + " )");
                    customOrderColumn = "ii_i_id";
                }
            }

        }

        // Without other criteria the item with the next or previous id is taken
        if (wheresJoined.size() == 0) {
            // Example: current word 57 with TYPE_NEXT gives ( ii_i_id>57 ).
            wheresJoined.add("( ii_i_id" + (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? "<" : ">") + word + " )");
        }


        // The primary sort key goes in front of any tie-breaker already queued (the history
        // view-count case), so position 0 must stay the main column.
        orders.add(0, " " + customOrderColumn + " " +
                (generatorType == WordGeneratorDialog.GeneratorType.TYPE_PREVIOUS ? // reversed for TYPE_PREVIOUS
                        (customOrderType.endsWith(Queries.SORT_ASC) ? Queries.SORT_DESC : Queries.SORT_ASC) : customOrderType)
                 + " ");

        // The base select reads only id and title from items_info plus the collected joins; each
        // join text starts with a space, so plain concatenation keeps them apart.
        String selectQuery = "SELECT ii_i_id, ii_i_title" + (extraColumns.isEmpty() ? "" : ", " + TextUtils.join(",", extraColumns))
                + " FROM " + "items_info" + TextUtils.join(" ", queryJoins);

        // One query is built per generator type and run once below.
        String query;
        // Random pick: the filter conditions are ORed together and the current item is excluded,
        // so repeating a request never returns the same id; with no filters any other item can
        // come out.
        if (generatorType == WordGeneratorDialog.GeneratorType.TYPE_RANDOM) {
            query = selectQuery
                    + (!wheres.isEmpty() ? " WHERE (" + TextUtils.join(" OR ", wheres) + ") AND ii_i_id != " + word + " " : "")
                    + TextUtils.join(" ", extraClauses);
            // random() orders the candidate rows and LIMIT 1 keeps one of them.
            query = query + " ORDER BY random() LIMIT 1";
        } else if (generatorType == WordGeneratorDialog.GeneratorType.TYPE_NEXT) {
            String condition;
            if (wheres.isEmpty()) {
                condition = "";
            } else {
                condition = "(" + TextUtils.join(" OR ", wheres) + ") AND ";
            }
            // Example for favorites with an ascending f_id sort and current item 7: WHERE ( ii_fav
            // = 1 ) AND ii_i_id != 7 AND ( f_id> (SELECT f_id ...) ) ORDER BY f_id followed by the
            // ascending keyword, LIMIT 1.
            String adjacentQuery = selectQuery + " WHERE " + condition + "ii_i_id != " + word
                    + (!wheresJoined.isEmpty() ? " AND " + TextUtils.join(" AND ", wheresJoined) + " " : "")
                    + TextUtils.join(" ", extraClauses) + " ORDER BY " + TextUtils.join(", ", orders) + " LIMIT 1";
            // Same as the adjacent query but without the wheresJoined position conditions, so it
            // yields the first item of the list in the chosen order.
            String wrapAroundQuery = selectQuery + " WHERE " + condition + "ii_i_id != " + word + TextUtils.join(" ", extraClauses)
                    + " ORDER BY " + TextUtils.join(", ", orders) + " LIMIT 1";

            // When there is no item past the current one, the first one of the list is taken
            query = "SELECT * FROM (" + adjacentQuery + ") UNION ALL SELECT * FROM (" + wrapAroundQuery + ") LIMIT 1";
        } else {
            // This branch serves TYPE_PREVIOUS and any type other than random or next. Because
            // orders was flipped above for TYPE_PREVIOUS, the wrap-around row is the last item of
            // the list as shown, so stepping back from the first item lands on the last one.
            String condition;
            if (wheres.isEmpty()) {
                condition = "";
            } else {
                condition = "(" + TextUtils.join(" OR ", wheres) + ") AND ";
            }
            String adjacentQuery = selectQuery + " WHERE " + condition + "ii_i_id != " + word
                    + (wheresJoined.isEmpty() ? "" : " AND " + TextUtils.join(" AND ", wheresJoined) + " ")
                    + TextUtils.join(" ", extraClauses) + " ORDER BY " + TextUtils.join(", ", orders) + " LIMIT 1";
            String wrapAroundQuery = selectQuery + " WHERE " + condition + "ii_i_id != " + word + TextUtils.join(" ", extraClauses)
                    + " ORDER BY " + TextUtils.join(", ", orders) + " LIMIT 1";

            // When there is no item past the current one, the first one of the list is taken
            query = "SELECT * FROM (" + adjacentQuery + ") UNION ALL SELECT * FROM (" + wrapAroundQuery + ") LIMIT 1";
        }

        SQLiteDatabase dbRead = getReadableDatabase();
        Log.v("varlo", "varlo: query: " + query);

        Cursor c;
        try {
            // No arguments are bound; every value is already in the SQL text.
            c = dbRead.rawQuery(query, null);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            c = null;
        }
        // Any query failure is recorded and reported as -1, the same as no item found.
        if (c == null) {
            return -1;
        }
        try {
            // The id is read from ii_i_id of whichever row comes first.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("ii_i_id")) : -1;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (!c.isClosed()) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Builds one source entry per title of the active language; ids are 0, -1, -2 ... so they are
     * the negated index into the title array and cannot clash with positive item ids.
     */
    public List getFilterSources() {

        getReadableDatabase();

        List filters = new ArrayList();

        // The language mode is consulted only for two-language dictionaries.
        boolean isMultiLanguage = AppUtils.isTwoLanguageSupported(this.context);
        int usePrimary = 0;
        int useSecondary = 0;
        int useAlternate = 0;

        // Language mode 0 uses the primary titles, 1 the secondary, any other value the alternate;
        // a single-language dictionary always uses the primary ones.
        if (isMultiLanguage) {
            int languageMode = AppUtils.getPrimaryLanguage(this.context);
            switch (languageMode) {
                case 0:
                    usePrimary = 1;
                    break;
                case 1:
                    useSecondary = 1;
                    break;
                default:
                    useAlternate = 1;
                    break;
            }
        } else {
            usePrimary = 1;
        }

        if (usePrimary != 0) {
            // The title lists come from AppUtils, not from the database, and exactly one of the
            // three lists is used.
            String[] titles = AppUtils.getAlphaList(this.context);
            for (int i = 0; i < titles.length; i++) {
                DictItem word = new DictItem();
                word.title = titles[i];
                word.id = -i;
                word.type = DictItem.TYPE_ONE;
                filters.add(word);
            }
        }
        if (useSecondary != 0) {
            String[] titles = AppUtils.getAlphaListSecondLang(this.context);
            for (int i = 0; i < titles.length; i++) {
                DictItem word = new DictItem();
                word.title = titles[i];
                word.id = -i;
                word.type = DictItem.TYPE_ONE;
                filters.add(word);
            }
        }
        if (useAlternate != 0) {
            String[] titles = AppUtils.getAlphaListBothLang(this.context);
            for (int i = 0; i < titles.length; i++) {
                DictItem word = new DictItem();
                word.title = titles[i];
                word.id = -i;
                word.type = DictItem.TYPE_ONE;
                filters.add(word);
            }
        }
        return filters;
    }

    /**
     * Returns true when at least one item has the normalized title; a query failure counts as not
     * found.
     */
    public boolean hasItemWithTitle(String wordTitle, int wordLanguage) {
        boolean found = false;

        // The title is normalized with the locale of the language it belongs to: 1 means
        // secondary, every other value primary.
        String fixedWordTitle = wordLanguage == 1 ? AppUtils.getSecondLanguageCode(this.context) : AppUtils.getFirstLanguageCode(this.context);
        // The locale built from the chosen language code drives the normalization; e.g. language 1
        // uses the second language's code.
        String dataLangWordTitle = Helper.normalizeTitle(wordTitle, this.context, new Locale(fixedWordTitle));

        String queryLanguageCheck = " ";
        if (AppUtils.isTwoLanguageSupported(this.context)) {
            // The language number is spliced in only for two-language dictionaries.
            queryLanguageCheck = " AND ii_lang = " + wordLanguage;
        }

        String patternFA = AppUtils.getSpecialCharBeginning(this.context);
        String patternEN = AppUtils.getSpecialCharacter(this.context);

        String titleInput;

        String selectQuery;
        if (AppUtils.isFulltextSearchEnabled(this.context)) {
            // the search table holds titles with their characters spaced apart
            titleInput = patternFA;
            // Example: cat becomes the begin marker, then c a t with a space after each character,
            // then the end marker.
            for (int i = 0; i < dataLangWordTitle.length(); i++) {
                titleInput += dataLangWordTitle.charAt(i) + " ";
            }
            titleInput += patternEN;

            // The marked-up title is bound as the single argument, so it must equal the stored
            // i_title text exactly.
            selectQuery = "SELECT search_i_id FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id WHERE i_title=? " + queryLanguageCheck;

        }else{
            // Without the search table only the prefix is added and the match is against
            // ii_col_text_1.
            titleInput = patternFA + dataLangWordTitle;
            selectQuery = "SELECT ii_i_id FROM items_info WHERE ii_col_text_1=?" + queryLanguageCheck;
        }
        Log.v("varlo", "varlo: selectQuery: " + selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{titleInput});
            // Only the row count is used; any row means found.
            count = cursor.getCount();

        } catch (RuntimeException e) {
            count = 0;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (count > 0) {
            found = true;
        }

        return found;
    }

    /**
     * Returns the bookmark with the given id, or null when none exists or the query fails.
     */
    public ThreadItem getBookmark(int bookID) {

        SQLiteDatabase db = this.getReadableDatabase();

        ThreadItem bookmark = null;

        Cursor cursor = null;
        try {
            // Only the first row is mapped if the query returns several.
            cursor = db.rawQuery(Queries.QUERY_BOOKMARK_BY_ID,  new String[] {""+bookID});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                bookmark = new ThreadItem();
                bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                bookmark.createdAt = cursor.getInt(cursor.getColumnIndex("b_created_date"));
            }

        } catch (RuntimeException e) {
            // what was read so far is returned

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookmark;
    }

    /**
     * Lists the items of one bookmark; on a failed query an empty list is returned after reporting
     * the failure.
     */
    public List getItemsByBookmark(int bookmarkId) {
        List items = new ArrayList();

        String catJoin = " ";
        // The category join is added only in category mode, and the row mapping below checks the
        // same setting before reading c_id.
        if(AppUtils.isCategoryModeEnabled(context)){
            catJoin = " LEFT JOIN category ON ii_col_int_2 = c_id ";
        }

        // The join text and the id are formatted into QUERY_ITEMS_BY_BOOKMARK in that order, which
        // must match its placeholders.
        String selectQuery = String.format(Queries.QUERY_ITEMS_BY_BOOKMARK, catJoin, "" + bookmarkId);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Assumes the message has at least 14 characters; it tells a missing table apart from
            // other failures so the handler can react differently.
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                handleMissingTable(true);
            }
            else{
                handleMissingTable(false);
            }
            return items;
        }

        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.type = DictItem.TYPE_NONE;
                    // The ii_lang column is read only for multi-language data; otherwise every
                    // item is language 0.
                    if (AppUtils.isTwoLanguageSupported(context)) {
                        item.lang = cursor.getInt(cursor.getColumnIndex("ii_lang"));
                    }
                    else{
                        item.lang = 0;
                    }
                    // bi_id identifies this item's row in bookmark_items; deleteBookmarkItem
                    // removes a row by that value.
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    // A null flag column counts as false; only the value 1 sets the flag.
                    item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    // Category details are filled only when the category join was added and the
                    // item has a category.
                    if (AppUtils.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                        item.categoryItem = new CategoryInfo();
                        item.categoryItem.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.categoryItem.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }

                    items.add(item);
                } while (cursor.moveToNext());
            }

        } catch (RuntimeException e) {
            // the items read so far are returned

        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Looks up the id of the first item matching the title; -1 when there is none or the query
     * fails.
     */
    public int getItemIdByTitle(DictItem tempItem) {

        SQLiteDatabase db = getReadableDatabase();

        int itemID = -1;

        Cursor cursor = null;
        try {
            // The title is bound as given, without the normalization that hasItemWithTitle
            // applies. importBackup uses this lookup to match backup items by title.
            cursor = db.rawQuery(Queries.QUERY_ITEM_ID_BY_TITLE, new String[]{tempItem.title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                itemID = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        } catch (RuntimeException e) {
            // -1 is returned
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return itemID;
    }

    /**
     * Delegates with a fixed last argument of 2.
     */
    public List getSortedItems(List filters, int id, int sort) {

        // The arguments are passed as bookmark ids, limit and sort, and the 2 is the language
        // argument, which means no language filter.
        return getBookmarkItemIds(filters, id, sort, 2);


    }

    public int countItemsByLanguage(int lang){
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;
        Cursor cursor = null;
        // Language 2 means no language filter, and every other value is spliced into the WHERE
        // clause as ii_lang. getItemCount and getFavoriteItemIds use 2 for all languages.
        if (lang != 2) selectQuery = String.format(Queries.ITEM_COUNT, " WHERE ii_lang=" + lang);
        else selectQuery = String.format(Queries.ITEM_COUNT , " ");
        try{
            cursor = db.rawQuery(selectQuery, null);
            // With no rows, count stays 0. A RuntimeException thrown before the read also leaves
            // 0, so a failed query cannot be told apart from an empty table.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The count is read from the first column of the first row.
                count = cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            // the count read so far is returned
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return count;
    }

    public List getCategoriesByIds(List categoryIds){
        List list = new ArrayList();
        // The ids are joined with commas straight into the SQL text. An empty list yields an empty
        // join, and whether that query is valid depends on the Queries.CATEGORIES_BY_IDS template.
        String selectQuery = String.format(Queries.CATEGORIES_BY_IDS, TextUtils.join(",", categoryIds));
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Only the first 14 characters of the message are compared, so this throws if the
            // message is null or shorter than 14 characters; any other failure still calls
            // handleMissingTable, with false.
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return list;
        }
        try {
            if (cursor.moveToFirst()) {
                // count is the next insert position for flagged rows. Example: rows A (new), B and
                // C (updated) end up in the order A, C, B.
                int count = 0;
                do {
                    CategoryInfo item = new CategoryInfo();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.favoriteCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    // A NULL column counts as false; only the stored value 1 sets the flag, so any
                    // other nonzero value reads as false too.
                    item.hasIcon = (!cursor.isNull(cursor.getColumnIndex("c_icon"))) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = (!cursor.isNull(cursor.getColumnIndex("c_is_new"))) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = (!cursor.isNull(cursor.getColumnIndex("c_is_updated"))) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    item.type = DictItem.TYPE_TWO;

                    // new and updated categories go first
                    if (item.isNew || item.isUpdated) {
                        // Flagged rows are inserted at the running position count, so they keep
                        // their cursor order among themselves and all sit ahead of the unflagged
                        // rows, which are appended in cursor order.
                        list.add(count, item);
                        count++;
                    } else {
                        list.add(item);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return list;
    }

    /**
     * Same mapping and ordering as getCategoriesByIds, but it also reads c_col_3 and selects the
     * children of categoryInfo.id.
     */
    public List getSubCategories(CategoryInfo categoryInfo) {
        List list = new ArrayList();
        // The parent category id is formatted into the SUB_CATEGORIES template.
        String selectQuery  = String.format(Queries.SUB_CATEGORIES, categoryInfo.id);
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return list;
        }
        try {
            if (cursor.moveToFirst()) {
                int count = 0;
                do {
                    CategoryInfo item = new CategoryInfo();
                    item.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.parentId = cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.index1 = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.index2 = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.favoriteCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.hasIcon = (!cursor.isNull(cursor.getColumnIndex("c_icon"))) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = (!cursor.isNull(cursor.getColumnIndex("c_is_new"))) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = (!cursor.isNull(cursor.getColumnIndex("c_is_updated"))) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    // c_col_3 follows the same rule as the other flags; addCategory stores 1 there
                    // for every new category.
                    item.col3Flag = (!cursor.isNull(cursor.getColumnIndex("c_col_3"))) && cursor.getInt(cursor.getColumnIndex("c_col_3")) == 1;
                    item.type = DictItem.TYPE_TWO;

                    // new and updated categories go first
                    if (item.isNew || item.isUpdated) {
                        list.add(count, item);
                        count++;
                    } else {
                        list.add(item);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return list;
    }

    /**
     * A bookmark group with its title, color, creation time and item ids.
     * Equality and hash use only bookmarkId, so a throwaway BookmarkGroup(bid) works as a lookup
     * key in indexOf. That constructor leaves itemIds null, so addItem must only be called on
     * groups made with the no-argument constructor.
     */
    static class BookmarkGroup {
        String title;
        int color;
        int createdDate;
        List itemIds;
        int bookmarkId;

        /**
         * This constructor sets only the id and leaves itemIds unset. The no-arg constructor is
         * the one that creates the list.
         */
        BookmarkGroup(int bid){
            bookmarkId = bid;
        }

        public void addItem(int itemId) {
            itemIds.add(itemId);
        }

        /**
         * Groups are equal when their bookmarkId matches, whatever their title, color or items.
         * hashCode returns the id, to agree with this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BookmarkGroup that = (BookmarkGroup) o;
            return bookmarkId == that.bookmarkId;
        }

        @Override
        public int hashCode() {
            return bookmarkId;
        }

        BookmarkGroup() {
            itemIds = new ArrayList();
        }
    }

    /**
     * An empty bookmarkIds list drops the bookmark filter, so items from all bookmarks are
     * returned. A limit of 0 or less means no LIMIT.
     */
    public List getBookmarkItemIds(List bookmarkIds, int limit, int sortBy, int lang) {
        List items = new ArrayList();
        String bookmarkQuery;
        if (bookmarkIds.size() > 0) {
            StringBuilder ids = new StringBuilder();
            for (Object id : bookmarkIds) {
                // Ids are joined with commas, e.g. [3, 8] gives bi_b_id IN (3,8).
                ids.append((ids.length() == 0 ? "" : ",") + id);
            }
            bookmarkQuery = " AND bi_b_id IN (" + ids.toString() + ")";
        } else bookmarkQuery = "";
        // 2 means all languages; any other value is spliced in as ii_lang.
        String langQuery = lang != 2 ? " AND  ii_lang = " + lang : " ";
        String orderQuery;
        // sortBy 0 gives the newest bookmark, then the newest entry. 2 gives title order, ignoring
        // case. Every other value gives random order, so results differ between calls.
        if (sortBy == 0) orderQuery = " ORDER BY bi_b_id DESC, bi_id DESC ";
        else if (sortBy == 2) orderQuery = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
        else orderQuery = " ORDER BY RANDOM() ";
        // The four parts fill BOOKMARK_ITEM_IDS in this order: language, bookmark filter, ordering
        // and limit.
        String selectQuery = String.format(Queries.BOOKMARK_ITEM_IDS, langQuery, bookmarkQuery, orderQuery, limit > 0 ? (" LIMIT  " + limit) : "");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return items;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Ids are added as boxed Integers.
                    items.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // the ids read so far are returned
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return items;
    }

    public List getAllBookmarks(){
        List bookmarks = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // Unlike the other readers, this query is outside the try block, so a missing table throws
        // to the caller instead of returning an empty list.
        Cursor cursor = db.rawQuery(Queries.ALL_BOOKMARKS, null);
        try {
            if (cursor.moveToFirst()) {
                ThreadItem bookItem;
                do {
                    bookItem = new ThreadItem();
                    bookItem.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookItem.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookItem.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    // The item count comes from an itemsCount column of ALL_BOOKMARKS, and
                    // updatedAt is taken from a bi_created_date column in the same row.
                    bookItem.count = cursor.getInt(cursor.getColumnIndex("itemsCount"));
                    bookItem.createdAt = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                    bookItem.updatedAt = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    bookmarks.add(bookItem);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // the bookmarks read so far are returned
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return bookmarks;
    }

    /**
     * Rows are grouped by b_id with a linear indexOf search, so the cost is quadratic in the
     * number of groups. Bookmarks whose items are missing, untitled or have ii_added set to 1 do
     * not appear at all. The getItems argument is never read.
     */
    public List getBookmarksWithItems(boolean getItems){
        List bookmarks = new ArrayList();
        int bookmarkId, itemId;
        String title;
        int color;
        int createdDate;
        // The return value is discarded here.
        AppUtils.isTwoLanguageSupported(context);
        SQLiteDatabase db = this.getReadableDatabase();
        // The WHERE tests columns of the joined items_info rows, so bookmark rows with no matching
        // item drop out as they would with inner joins.
        String selectQuery = " SELECT b_id,ii_i_id,b_title,b_color,b_created_date FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id LEFT JOIN items_info ON bi_i_id=ii_i_id WHERE ii_i_id IS NOT NULL AND ii_i_title IS NOT NULL  AND (ii_added!=1 OR ii_added IS NULL)";
        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return bookmarks;
        }
        // This block has no catch clause, so a failure while reading rows propagates after the
        // cursor is closed, instead of returning a partial list.
        try {
            if (cursor.moveToFirst()) {
                do {
                    bookmarkId = cursor.getInt(cursor.getColumnIndex("b_id"));
                    itemId = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    // A key-only group: equals compares only bookmarkId, so indexOf finds an
                    // existing group for this id.
                    BookmarkGroup bookmarkGroup = new BookmarkGroup(bookmarkId);
                    int index = bookmarks.indexOf(bookmarkGroup);
                    if (index > -1){
                        bookmarkGroup = (BookmarkGroup) bookmarks.get(index);
                        bookmarkGroup.addItem(itemId);
                    } else {
                        title = cursor.getString(cursor.getColumnIndex("b_title"));
                        color = cursor.getInt(cursor.getColumnIndex("b_color"));
                        createdDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                        // This constructor is used because it creates the itemIds list. The id is
                        // then assigned by hand.
                        bookmarkGroup = new BookmarkGroup();
                        bookmarkGroup.bookmarkId = bookmarkId;
                        bookmarkGroup.title = title;
                        bookmarkGroup.color = color;
                        bookmarkGroup.createdDate = createdDate;
                        bookmarkGroup.addItem(itemId);
                        bookmarks.add(bookmarkGroup);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.v("mira", "mira: getbookmark count: "+bookmarks.size());
        return bookmarks;
    }

    public List getBookmarksForItem(int itemId){
        List bookmarkItems = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // Any query failure is thrown to the caller; the finally block only closes the cursor.
        String selectQuery = String.format(Queries.BOOKMARKS_FOR_ITEM, ""+itemId);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                ThreadItem book;
                do {
                    book = new ThreadItem();
                    // Only id and color are mapped; the title is left unset.
                    book.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    book.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmarkItems.add(book);

                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return bookmarkItems;
    }

    public List getBookmarksByIds(List bookmarkIds){
        List bookmarkItems = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // The ids are joined with commas straight into the SQL. An empty list leaves the IN clause
        // empty, which SQLite may accept or reject depending on the template.
        String selectQuery = String.format(Queries.BOOKMARKS_BY_IDS, ""+TextUtils.join(",", bookmarkIds));

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ThreadItem book = new ThreadItem();
                    book.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    book.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    // Unlike getBookmarksForItem, these entries also carry the title.
                    book.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmarkItems.add(book);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return bookmarkItems;
    }

    public List getFavoriteItemIds(int limit, int sortBy) {
        // 2 as the language means no language filter.
        return queryFavoriteItemIds(limit, sortBy, 2);
    }

    public List queryFavoriteItemIds(int limit, int sortBy, int lang) {
        List items = new ArrayList();
        Cursor cursor;
        String query = "";

        // 0 gives the newest favorite rows first by f_id, 2 gives title order ignoring case, and
        // any other value gives random order.
        if (sortBy == 0) query = " ORDER BY f_id DESC ";
        else if (sortBy == 2) query = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
        else query = " ORDER BY RANDOM() ";

        // The language filter and ORDER BY follow the same rules as getBookmarkItemIds: 2 means
        // all languages, and a limit of 0 or less means unlimited.
        query = String.format(Queries.FAVORITE_ITEMS, lang == 2 ? " " : " AND ii_lang = "+lang+" ", query, limit > 0 ? (" LIMIT "+limit) : "");
        Logger.log("select query: "+query);
        SQLiteDatabase db = this.getReadableDatabase();
        try
        {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0,14).equals("no such table:")) handleMissingTable(true);
            else handleMissingTable(false);
            return items;
        }
        try {
            if (cursor.moveToFirst()) {

                do {
                    items.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // the ids read so far are returned
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return items;
    }

    /**
     * The category is stored in ii_col_int_2. This method does not touch c_i_count, so
     * updateCategoryItemCount must be called afterwards to keep the counts in sync.
     */
    public boolean setItemCategory(int itemId, int categoryId){
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        int n = 0;
        ContentValues values = new ContentValues();
        values.put("ii_col_int_2", categoryId);
        n = db.update("items_info", values, "ii_i_id = ? ",
                new String[]{"" + itemId});
        // Returns true when at least one row matched, so false also covers an item id that does
        // not exist.
        if (n >= 1) {
            result = true;
        }
        return result;
    }

    public int getItemCount() {
        return countItemsByLanguage(2);
    }

    /**
     * This recounts the items from items_info rather than adjusting the count by a delta, so it is
     * correct however many reassignments were made before it.
     */
    public void updateCategoryItemCount(int categoryId){
        // The correlated subquery counts items_info rows whose ii_col_int_2 equals this category's
        // c_id; categoryId is concatenated as a number.
        String selectQuery  = "UPDATE category SET c_i_count = (SELECT COUNT(*) "+
                " FROM items_info WHERE  ii_col_int_2 = c_id) WHERE c_id="+categoryId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(selectQuery);
    }

    public boolean updateNote(Note note) {
        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;
        ContentValues values = new ContentValues();
        // The note is found by n_id, and its item link n_i_id is not changed. updatedAt comes from
        // the Note, so the caller supplies the time.
        values.put("n_note", note.getText());
        values.put("n_position", note.getType());
        values.put("n_updated_date", note.getUpdatedAt());

        n = db.update("note", values, "n_id = ? ",
                new String[]{"" + note.getId()});

        if (n >= 1) {
            result = true;
        }

        return result;
    }

    public boolean updateEditDescription(DictItem info, String description) {
        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;
        ContentValues values = new ContentValues();
        // The description is stored as a UTF-8 byte blob, not as TEXT, so readers must decode it
        // as bytes.
        values.put("e_desc", description.getBytes(Charset.forName("UTF-8")));
        // The time is in whole seconds since the epoch, cast to int; this overflows for times
        // after early 2038.
        values.put("e_updated_date", (int) (System.currentTimeMillis() / 1000L));

        // Only an existing edit row is updated. When the item has none, nothing is written and
        // false is returned, whereas saveEdit inserts a new row.
        n = db.update("edit", values, "e_i_id = ? ",
                new String[]{"" + info.id});

        if (n >= 1) {
            result = true;
        }

        return result;
    }

    public boolean deleteItem(int itemId) {
        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;
        // Only the items_info row is deleted here; favorite, history, note and bookmark rows for
        // the item are left as they are.
        n = db.delete("items_info", "ii_i_id = ?",
                new String[]{"" + itemId});

        if (n >= 1) {
            result = true;
        }

        return result;
    }

    public boolean deleteEdit(int itemId) {
        boolean result = false;

        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;

        // Every edit row for the item is deleted; the result is true when at least one existed.
        n = db.delete("edit", "e_i_id = ?",
                new String[]{"" + itemId});

        if (n >= 1) {
            result = true;
        }

        return result;
    }
    public boolean deleteNote(int noteId) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();

        int n = 0;

        // Deletes by note id with a bound argument; deleteNote2 does the same with the id
        // concatenated into the text.
        n = db.delete("note", "n_id = ?",
                new String[]{"" + noteId});

        if (n >= 1) {
            result = true;
        }

        return result;
    }

    public int updateBookmark(ThreadItem book) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // All four columns are overwritten, so any field not filled in on book replaces the stored
        // value with the field's default.
        values.put("b_title", book.title);
        values.put("b_color", book.color);
        values.put("b_created_date", book.createdAt);
        values.put("b_updated_date", book.updatedAt);

        // Returns the number of rows updated, where 0 means no bookmark has that id.
        return db.update("bookmarks", values, "b_id = ? ",
                new String[]{"" + book.id});
    }

    public long addHistory(int itemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Only the item id is set, so hi_created_date is left to the table's default, unlike in
        // insertHistory.
        values.put("hi_i_id", itemId);

        // Returns the new row id, or -1 if the insert failed.
        return db.insert("history", null, values);
    }

    public long addBookmarkItem(int itemId, int bookmarkId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // No duplicate check is made here, unlike addBookmarkItem(Folder). importBackup calls this
        // with bookmark ids already mapped to this database.
        values.put("bi_i_id", itemId);
        values.put("bi_b_id", bookmarkId);
        logDebug("add bookmark: itemId:"+itemId+"; bookmarkId:"+bookmarkId);
        return db.insert("bookmark_items", null, values);

    }

    /**
     * Returns ACTION_INIT if the item is now a favorite, whether it was added or forceAdd kept it.
     * Returns ACTION_UPDATE if exactly one row was removed. Otherwise returns ACTION_RESTORE: on a
     * lookup failure, on a delete that did not remove exactly one row, or on a failed insert.
     */
    public int toggleFavorite(int itemId, boolean forceAdd) {
        int status = ACTION_RESTORE;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        int favoriteCount;

        try {
            // The item id is bound as the only argument.
            cursor = db.rawQuery(Queries.FAVORITE_BY_ITEM, new String[]{String.valueOf(itemId)});
            // Only the row count is needed here. The cursor is closed before any write is made.
            favoriteCount = cursor.getCount();
        } catch (Exception e) {
            return status;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // forceAdd keeps an existing favorite in place and reports ACTION_INIT without writing
        // anything.
        if (favoriteCount > 0 &&  forceAdd) {
            // add item to favorite without removing
            status = ACTION_INIT;
        }

        else if (favoriteCount > 0) {
            // The id is concatenated into the WHERE text as an int.
            long i = db.delete("favorite", "f_i_id="
                    + itemId, null);

            // Duplicate favorite rows for the item all get deleted, but then i is greater than 1,
            // so the status stays ACTION_RESTORE.
            if (i == 1) {
                status = ACTION_UPDATE;

            }

        } else {
            ContentValues values = new ContentValues();
            values.put("f_i_id", itemId);

            // f_created_date is not set here, so the table default applies.
            long id = db.insert("favorite", null, values);

            if (id > 0) {
                // successfully added to favorite
                status = ACTION_INIT;
            }
            logDebug("add favorite: id: "+itemId);
        }

        return status;
    }

    public List getFavorites(int offset, int limit, int sortOption) {
        List<DictItem> items = new ArrayList<>();
        boolean withSortingExtraColumn = AppUtils.isTwoLanguageSupported(context);

        // COLLATE NOCASE is put in front of the direction for the title sorts, so letters compare
        // without case.
        String andExtraColumnSorting = " COLLATE NOCASE " ;

        String fieldToSort;
        String descAsc;
        // Sort options: 3 is title A to Z and 2 is title Z to A, both case-insensitive. 1 is
        // oldest favorite first, and anything else is newest first.
        if (sortOption == 3) {
            fieldToSort = "ii_i_title";
            descAsc = andExtraColumnSorting + Queries.ASC;
        } else if (sortOption == 2) {
            fieldToSort = "ii_i_title";
            descAsc = andExtraColumnSorting + Queries.DESC;
        } else if (sortOption == 1) {
            fieldToSort = "f_id";
            descAsc = Queries.ASC;
        } else {
            fieldToSort = "f_id";
            descAsc = Queries.DESC;
        }

        // The chosen column and direction are saved so a later query can reuse the last favorites
        // sort.
        AppUtils.saveFilterPreference(context, "last_favorite_sort_column", fieldToSort);
        AppUtils.saveFilterPreference(context, "last_favorite_sort_type", descAsc);

        // The category columns exist only when this join is added. The row mapping below reads
        // them only under the same mode check.
        String LEFT_JOIN_CATEGORY = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "";
        // A limit of zero or below falls back to 100 rows. The offset and limit are numbers
        // formatted straight into the SQL text.
        String generatedSelectQuery = String.format(Queries.SELECT_FAVORITES, LEFT_JOIN_CATEGORY, fieldToSort, descAsc, offset + "", limit > 0 ? limit : 100);

        // The SELECT_FAVORITES placeholders are filled in this order: category join, sort column,
        // direction, offset and row count.
        Logger.log("favorite: selectQuery: " + generatedSelectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(generatedSelectQuery, null);
        } catch (RuntimeException ex){
            ex.printStackTrace();
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (ex.getMessage().substring(0,14).equals("no such table:")){
                handleMissingTable(true);
            }else {
                handleMissingTable(false);
            }
            return items;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.id = (c.getInt(c.getColumnIndex("ii_i_id")));
                    item.title = (c.getString(c.getColumnIndex("ii_i_title")));
                    item.type = (DictItem.TYPE_NONE);
                    // ii_lang is read only when two languages are supported; otherwise the
                    // language is always 0.
                    item.lang = ((withSortingExtraColumn) ? c.getInt(c.getColumnIndex("ii_lang")) : 0);
                    // Every row here comes from the favorites query, so the flag is set without
                    // reading a column.
                    item.favorite = (1);
                    // dates stored in milliseconds are converted to seconds
                    item.favoriteDate = ((c.getLong(c.getColumnIndex("f_created_date")) > Integer.MAX_VALUE) ? (int) (c.getLong(c.getColumnIndex("f_created_date")) / 1000) : c.getInt(c.getColumnIndex("f_created_date")));
                    // A NULL flag column counts as false; only the value 1 counts as true.
                    item.isEdited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1;

                    // Unlike the other readers, this check tests ii_col_int_2 rather than c_id
                    // before reading the category columns.
                    if (AppUtils.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("ii_col_int_2"))) {
                        item.categoryItem = new CategoryInfo();
                        item.categoryItem.id = c.getInt(c.getColumnIndex("c_id"));
                        item.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = !c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1;
                    }

                    items.add(item);
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return items;
    }


    public boolean insertNote(Note note) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // getBookId supplies the item id stored in n_i_id; the note dates are not set here, so
        // table defaults apply.
        values.put("n_i_id", note.getBookId());
        values.put("n_note", note.getText());
        values.put("n_position", note.getType());


        // insert row
        long id = db.insert("note", null, values);
        // SQLiteDatabase.insert returns -1 on failure. The note keeps its old id in that case, and
        // the new row id is only stored on success.
        if (id < 0) {
            return false;
        }

        // The row id is narrowed to int to fit the note's id field.
        note.setId((int) id);
        return true;
    }

    public int countNewItems(int latestHistoryDateReceivedFromServer) {
        // Language 2 counts history rows from both languages that are newer than the given date.
        return countItems(latestHistoryDateReceivedFromServer, 2);
    }

    public int findItemIdByTitle(String title, int languageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        // -1 is returned when no row matches the title and language.
        int returnValue = -1;
        try {
            // Title and language are bound in that order, matching the placeholders of
            // SELECT_ITEM_ID_BY_TITLE. The return inside try still closes the cursor through
            // finally.
            c = db.rawQuery(Queries.SELECT_ITEM_ID_BY_TITLE, new String[]{title, languageId + ""});
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c.getInt(c.getColumnIndex("ii_i_id"));
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return returnValue;
    }

    public int countItems(int date, int languageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        int returnValue = 0;
        Cursor c = null;
        try {
            // language 2 means both languages
            String stateCondition = (languageId != 2 ? " AND ii_lang = " + languageId : " ");
            // A date of 0 or less adds no time filter. Example: language 1 and date 1700000000
            // give AND ii_lang = 1 and AND hi_created_date > 1700000000.
            String historyCondition = date > 0 ? " AND hi_created_date > " + date :
                    "";
            String finalQuery = String.format(Queries.SELECT_HISTORY_FILTERED, stateCondition, historyCondition);
            c = db.rawQuery(finalQuery, null);
            // The result is the number of rows the filtered history query returns, not a COUNT
            // column.
            returnValue = c.getCount();
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return returnValue;
    }

    public List getItemIds(int number, int afterDate, int sortOption, int languageId) {
        List<Integer> items = new ArrayList<>();
        String selectQuery;

        // 2 means both languages; any other value is spliced in as ii_lang.
        String state = (languageId != 2 ? " AND ii_lang = " + languageId + " " : " ");
        String orderBy = " ORDER BY RANDOM() ";

        // Sort 2 is by title, sort 0 puts the newest history first, and any other value is random
        // order.
        if(sortOption==2){
            orderBy = " ORDER BY ii_i_title COLLATE NOCASE ASC ";
        }
        if(sortOption==0){
            orderBy = " ORDER BY hi_id DESC ";
        }

        String history = afterDate > 0 ? " AND hi_created_date > " + afterDate :
                "";
        // A number of 0 or less returns every matching id with no LIMIT.
        String limit = number > 0 ? " LIMIT " + number : "";
        // The language and date conditions share the first placeholder, followed by the ordering
        // and the limit.
        selectQuery = String.format(Queries.SELECT_HISTORY_ITEM_IDS, state + history, orderBy, limit);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(selectQuery, null);
        } catch (RuntimeException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (ex.getMessage().substring(0,14).equals("no such table:")){
                handleMissingTable(true);
            }else {
                handleMissingTable(false);
            }
            return items;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    items.add(c.getInt(c.getColumnIndex("ii_i_id")));
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return items;
    }

    public List getHistory(int sortOption, int offset) {
        // History pages are always 100 rows long when fetched through this method.
        return getHistoryPage(offset, 100, sortOption);
    }


    public List getHistoryPage(int offset, int limit, int sortOption) {
        List<PageRef> items = new ArrayList<>();

        String fieldToSort;
        String descAsc;

        String andExtraColumnSorting = " COLLATE NOCASE " ;
        // Sort options: 1 is oldest first, 5 is least viewed first, 4 is most viewed first, 3 and
        // 2 are title ascending and descending without case, and anything else is newest first.
        if (sortOption == 1) {
            descAsc = Queries.ASC;
            fieldToSort = "hi_id";
        } else if (sortOption == 5) {
            descAsc = Queries.ASC;
            fieldToSort = "viewcount";
        } else if (sortOption == 4) {
            descAsc = Queries.DESC;
            fieldToSort = "viewcount";
        } else if (sortOption == 3) {
            descAsc = andExtraColumnSorting + Queries.ASC;
            fieldToSort = "ii_i_title";
        } else if (sortOption == 2) {
            descAsc = andExtraColumnSorting + Queries.DESC;
            fieldToSort = "ii_i_title";
        } else {
            descAsc = Queries.DESC;
            fieldToSort = "hi_id";
        }


        // This stores the history sort so it can be restored later, in the same way as the
        // favorites sort.
        AppUtils.saveFilterPreference(context, "last_history_sort_column", fieldToSort);
        AppUtils.saveFilterPreference(context, "last_history_sort_type", descAsc);


        // The category join is added only in category mode, and the row mapping checks the same
        // setting before reading c_id.
        String LEFT_JOIN_CATEGORY = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        String generatedSelectQuery;
            // descAsc is passed twice because the SELECT_HISTORY template takes the direction in
            // two places.
            generatedSelectQuery = String.format(Queries.SELECT_HISTORY, LEFT_JOIN_CATEGORY, fieldToSort, descAsc, descAsc, offset + "", limit + "");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(generatedSelectQuery, null);
        } catch (RuntimeException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (ex.getMessage().substring(0,14).equals("no such table:")){
                handleMissingTable(true);
            }else {
                handleMissingTable(false);
            }
            return items;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    PageRef item = new PageRef();
                    // dates stored in milliseconds are converted to seconds
                    item.timestamp = (c.getLong(c.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE) ? (int) (c.getLong(c.getColumnIndex("hi_created_date")) / 1000) : c.getInt(c.getColumnIndex("hi_created_date"));
                    // hi_id is the history row id; viewcount is read from the column of that name
                    // in the SELECT_HISTORY result.
                    item.historyId = (c.getInt(c.getColumnIndex("hi_id")));
                    item.count = (c.getInt(c.getColumnIndex("viewcount")));
                    item.id = (c.getInt(c.getColumnIndex("ii_i_id")));
                    item.title = (c.getString(c.getColumnIndex("ii_i_title")));
                    item.lang = (AppUtils.isTwoLanguageSupported(context) ? c.getInt(c.getColumnIndex("ii_lang")) : 0);
                    // A NULL favorite column becomes 0 instead of failing to read.
                    item.favorite = (c.isNull(c.getColumnIndex("ii_fav")) ? 0 : c.getInt(c.getColumnIndex("ii_fav")));
                    item.isEdited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    item.isAdded = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1;

                    if (AppUtils.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))) {
                        item.categoryItem = new CategoryInfo();
                        item.categoryItem.id = c.getInt(c.getColumnIndex("c_id"));
                        item.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                        item.categoryItem.hasIcon = !c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1;
                    }
                    items.add(item);
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return items;
    }

    public DictItem findItemByLetters(int languageId, int lengthOfTitle, int index, String letters) {
        DictItem item = null;

        Cursor c = null;
        SQLiteDatabase db = this.getReadableDatabase();
        boolean twoLanguageSupported = AppUtils.isTwoLanguageSupported(context);
        try {
            List<String> parts = new ArrayList<>();
            List<String> extraConditions = new ArrayList<>();

            // The separator and affixes turn the letters into an SQL IN list, for example
            // ('x','y').
            letters = JoinHelper.Companion.joinCharacters("','", "('", "')", letters);
            for (int i = 1; i <= lengthOfTitle; i++) {
                // Each character position gets its own alias, a1 to aN, so each one can be matched
                // against the allowed letters in the WHERE clause.
                parts.add("substr(ii_i_title," + i + ",1)" + " a" + i);
                // Every position uses the same IN list, so a letter may appear in several
                // positions: letters ab with length 3 can match aba.
                extraConditions.add("a" + i + " in " + letters);
            }
            parts.add("ii_i_id");
            parts.add("ii_i_title");
            // pseudo-random but stable ordering derived from the item id
            parts.add("((1103515245*ii_i_id+12345)%2147483648) order_column");

            // The language condition is added only for two-language dictionaries.
            if (twoLanguageSupported) {
                extraConditions.add("ii_lang = " + languageId);
            }
            // Adding a length check alongside the per-position checks keeps out longer titles
            // whose first N characters happen to match.
            extraConditions.add("LENGTH(ii_i_title) = " + lengthOfTitle);
            // Example for letters ab and length 2: SELECT substr(ii_i_title,1,1) a1,
            // substr(ii_i_title,2,1) a2, ii_i_id, ii_i_title, order_column FROM items_info WHERE
            // a1 in (...) AND a2 in (...) AND LENGTH(ii_i_title) = 2. SQLite lets the WHERE clause
            // refer to these select aliases.
            String selectQuery = "SELECT " + JoinHelper.Companion.joinWithAffixes(",", "", "", parts) + " FROM items_info WHERE " + JoinHelper.Companion.joinWithAffixes(" AND ", "", "", extraConditions) + " ORDER BY order_column ";

            Log.v("tracedb", "tracedb: sql:" + selectQuery);


            try {
                c = db.rawQuery(selectQuery, null);
                // The index wraps over the matching rows. With 7 matches, index 9 selects row 2 of
                // the stable order, so the same index always picks the same word.
                int positionToSelectFrom = index % c.getCount();
                if (c.getCount() > 0) {
                    c.moveToPosition(positionToSelectFrom);
                    item = new DictItem();
                    item.id = (c.getInt(c.getColumnIndex("ii_i_id")));
                    item.title = (c.getString(c.getColumnIndex("ii_i_title")));
                }
            } catch (RuntimeException ex) {
                // An empty match set makes the modulo above throw ArithmeticException, which is
                // caught here, so the method returns null just as for no match.
                ex.printStackTrace();
            }
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return item;
    }

    public DictItem getItemDetails(int id, boolean introduction, boolean withCategory) {
        DictItem item = null;
        boolean twoLanguageSupported = AppUtils.isTwoLanguageSupported(context);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            String LEFT_JOIN_CATEGORY = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
            // items supplies i_body and edit supplies e_desc; the category join is added only in
            // category mode.
            String selectQuery = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id LEFT JOIN edit ON ii_i_id=e_i_id" + LEFT_JOIN_CATEGORY + " WHERE " + "ii_i_id" + "=?";
            c = db.rawQuery(selectQuery, new String[]{id + ""});
            if (c.getCount() > 0) {
                c.moveToFirst();
                item = new DictItem();
                item.id = (c.getInt(c.getColumnIndex("ii_i_id")));
                item.title = (c.getString(c.getColumnIndex("ii_i_title")));
                item.lang = (twoLanguageSupported ? c.getInt(c.getColumnIndex("ii_lang")) : 0);
                // A NULL favorite flag reads as 0.
                item.favorite = (c.isNull(c.getColumnIndex("ii_fav")) ? 0 : c.getInt(c.getColumnIndex("ii_fav")));
                item.hasNote = !c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1;
                item.isEdited = !c.isNull(c.getColumnIndex("ii_edited")) && c.getInt(c.getColumnIndex("ii_edited")) == 1;
                item.isAdded = !c.isNull(c.getColumnIndex("ii_added")) && c.getInt(c.getColumnIndex("ii_added")) == 1;
                // Edited items show the text from the edit table, e_desc, instead of the original
                // i_body.
                if (item.isEdited) {
                    item.body = (c.getBlob(c.getColumnIndex("e_desc")));
                } else {
                    item.body = (c.getBlob(c.getColumnIndex("i_body")));
                }

                if (AppUtils.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))) {
                    item.categoryItem = new CategoryInfo();
                    item.categoryItem.id = c.getInt(c.getColumnIndex("c_id"));
                    item.categoryItem.title = c.getString(c.getColumnIndex("c_title"));
                    item.categoryItem.hasIcon = !c.isNull(c.getColumnIndex("c_icon")) && c.getInt(c.getColumnIndex("c_icon")) == 1;
                }

                // Bookmarks are loaded with a second query, only when introduction is requested.
                if (introduction) {
                    // getBookmarks runs its own query and cursor while this cursor is still open.
                    item.bookmarkList = (getBookmarks(id));
                }
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return item;
    }

    /**
     * Removes all entries linked to the bookmark, then the bookmark row itself; returns how many
     * bookmark rows were deleted.
     */
    public int deleteBookmark(final int bookmarkId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("bookmark_items", "bi_b_id = ?",
                new String[]{bookmarkId + ""});
        return db.delete("bookmarks", "b_id = ?", new String[]{"" + bookmarkId});
    }

    public DictItem getItemByTitle(String title, boolean withSecondLanguage, boolean withDetail) {
        Log.v("trace", "trace: getItem1: " + title);
        DictItem item = null;

        AppUtils.isTwoLanguageSupported(context);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            // The LENGTH comparison is an extra condition on top of the equality; only rows whose
            // title length equals the argument's length match.
            c = db.rawQuery("SELECT * FROM items_info WHERE ii_i_title = ? AND LENGTH(ii_i_title)=LENGTH(?)", new String[]{title, title});
            if (c.getCount() > 0) {
                c.moveToFirst();
                item = new DictItem();
                // Only the id is filled; title, body and flags stay at their defaults.
                item.id = (c.getInt(c.getColumnIndex("ii_i_id")));

                Log.v("trace", "trace: getItem2: " + item.id);
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return item;
    }

    public List getBookmarks(final int itemId) {
        List<ThreadItem> bookmarkList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // Each bookmark thread attached to the given item becomes one ThreadItem with its id,
            // title and color.
            c = db.rawQuery(Queries.SELECT_ITEM_BOOKMARKS, new String[]{itemId + ""});
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    ThreadItem thread = new ThreadItem();
                    thread.id = (c.getInt(c.getColumnIndex("b_id")));
                    thread.title = (c.getString(c.getColumnIndex("b_title")));
                    thread.color = (c.getInt(c.getColumnIndex("b_color")));
                    bookmarkList.add(thread);
                } while (c.moveToNext());
            }
        } catch (RuntimeException ex) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return bookmarkList;
    }

    /*
     * Read-side lookups for dictionary items, history, notes and item lists, plus bulk deletes of
     * user data. Each query closes its own cursor before returning.
     */

    /**
     * Returns the id of the first row whose title matches, or null when the query throws or finds
     * nothing.
     */
    public Integer findItemIdByNormalizedTitle(String title, int dictionNumber) {
        // Dictionary 1 normalizes the title with the second language's locale. Any other number
        // uses the first language's code.
        String lang = dictionNumber == 1 ? AppUtils.getSecondLanguageCode(context) : AppUtils.getFirstLanguageCode(context);
        // The title is normalized with the locale chosen above before it is matched.
        title = Helper.normalizeWithLocale(title,context,new Locale(lang));

        String query;
        String selectQuery;
        String selectValue;
        Integer itemId = null;

        // The language filter is appended only when two languages are supported. Otherwise the
        // match covers every row.
        if (AppUtils.isTwoLanguageSupported(context))
            query = " AND ii_lang = " + dictionNumber;
        else
            query =" ";

        String specialCharBeginning = AppUtils.getSpecialCharBeginning(context);
        String specialCharEnd = AppUtils.getSpecialCharacter(context);

        // In full-text mode each character of the title is followed by a space, and the whole is
        // wrapped in the configured begin and end markers. For "cat" the value is begin + "c a t "
        // + end. It must match the stored i_title format exactly.
        if (AppUtils.isFulltextSearchEnabled(context)){
            String input = specialCharBeginning;
            for (int i = 0; i < title.length(); i++) {
                input += title.charAt(i) + " ";
            }
            input += specialCharEnd;
            selectQuery = "SELECT ii_i_id FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id WHERE i_title=? "+query;
            selectValue = input;
        }else {
            selectQuery = "SELECT ii_i_id FROM items_info WHERE ii_col_text_1=?"+query;
            // Without full-text search, only the begin marker is prefixed to the normalized title.
            selectValue = specialCharBeginning + title;
        }

        Log.v("devlog","devlog: selectQuery: "+selectQuery);

        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c;
        try {
            c = db.rawQuery(selectQuery, new String[]{selectValue});
        } catch (RuntimeException e) {
            // A failed query returns null, the same as a title that is not found.
            return null;
        }

        if (c == null)
            return null;

        try {
            // Only the first matching row is used, even when several rows share the title.
            if (c.moveToFirst()) {
                itemId = c.getInt(c.getColumnIndex("ii_i_id"));
            }

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(!c.isClosed()) {
                c.close();
            }
        }
        return itemId;
    }


    /**
     * The item id is bound as the query's only argument. Returns an empty list if the query
     * fails.
     */
    public List getHistoryList (int itemId) {
        List historyList = new ArrayList();
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(Queries.HISTORY_BY_ITEM, new String[]{""+itemId});
            if (c.moveToFirst()) {
                do {
                    PageRef historyItem = new PageRef();
                    // id here holds the history row id hi_id, not the item id.
                    historyItem.id = c.getInt(c.getColumnIndex("hi_id"));
                    // Stored dates above Integer.MAX_VALUE are taken as milliseconds and cut to
                    // seconds. For example, 1700000000000 becomes 1700000000. Smaller values are
                    // read as seconds unchanged.
                    historyItem.timestamp =  c.getLong(c.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE  ? (int)(c.getLong(c.getColumnIndex("hi_created_date")) / 1000L) : c.getInt(c.getColumnIndex("hi_created_date"));
                    historyList.add(historyItem);
                } while (c.moveToNext());
            }
        } catch (RuntimeException ignored){

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return historyList;
    }

    /**
     * Returns null when the item has no note or the query fails. Only the first row is read.
     */
    public Note getNote(int itemId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Note note = null;
        Cursor c = null;
        try {
            c = db.rawQuery(Queries.NOTE_BY_ITEM,
                    new String[]{"" + itemId});

            if (c.getCount() > 0) {
                c.moveToFirst();
                note = new Note();
                // The note's book id is the requested item id, not a column value.
                note.setBookId(itemId);
                note.setId(c.getInt(c.getColumnIndex("n_id")));
                note.setText(c.getString(c.getColumnIndex("n_note")));
                note.setType(c.getInt(c.getColumnIndex("n_position")));
                note.setCreatedAt(c.getInt(c.getColumnIndex("n_created_date")));
                note.setUpdatedAt(c.getInt(c.getColumnIndex("n_updated_date")));
            }
        } catch (RuntimeException ignored){

        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
        return note;
    }

    /**
     * Empties only bookmark_items and returns the number of deleted rows.
     */
    public long clearBookmarkItems () {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting every bookmark_items row leaves the bookmarks themselves in place.
        return db.delete("bookmark_items", null, null);
    }


    /**
     * Builds one query for all the given ids. Optional columns and joins are added for the
     * category mode and for notes. Returns an empty list if the query throws, or null if no cursor
     * comes back.
     */
    public List getItemsByIds(int[] itemIdList, boolean withContent, boolean withNote) {
        List items = new ArrayList();

        // Whether bodies hold gzip data is decided once per call.
        boolean isCompressorSupported = AppUtils.isCompressorSupported(context);
        boolean isSecondLanguageSupported = AppUtils.isTwoLanguageSupported(context);

        // The category column and its join must both be on or both be off. Otherwise the query
        // names c_id without the table that provides it.
        String categoryBranch = AppUtils.isCategoryModeEnabled(context) ? "c_id, c_title," : "";
        String catJoin = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : "";

        // Ids are joined as "3,7,12" for an IN list. An empty array leaves this string empty.
        String itemIds = "";
        // Example: ids {3, 7, 12} give the text 3,7,12.
        for (int itemId : itemIdList)
            if (itemIds.isEmpty())
                itemIds = "" + itemId;
            else
                itemIds = itemIds + "," + itemId;

        String noteBranch = withNote ? "n_i_id,n_note," : "";
        String noteJoin = withNote ? " LEFT JOIN note ON n_i_id = ii_i_id" : "";

        // The argument order must match the placeholder order in ITEMS_BY_IDS: note columns,
        // category columns, category join, note join, id list.
        String query = String.format(Queries.ITEMS_BY_IDS, noteBranch, categoryBranch, catJoin ,noteJoin, itemIds);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        try {
            c = db.rawQuery(query,null);
        } catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return items;
        }
        if(c == null) return null;

        try {
            if(c.moveToFirst()){
                do {
                    DictItem currentItem = new DictItem();
                    currentItem.id = c.getInt(c.getColumnIndex("ii_i_id"));
                    currentItem.title = c.getString(c.getColumnIndex("ii_i_title"));
                    currentItem.isEdited = c.getInt(c.getColumnIndex("ii_edited")) == 1;
                    // ii_edited and ii_added are read with getInt and compared with 1, without the
                    // isNull check the other readers use.
                    currentItem.isAdded = c.getInt(c.getColumnIndex("ii_added")) == 1;
                    currentItem.lang = isSecondLanguageSupported ? c.getInt(c.getColumnIndex("ii_lang")) : 0;
                    currentItem.hasNote = !c.isNull(c.getColumnIndex("ii_note")) && c.getInt(c.getColumnIndex("ii_note")) == 1;

                    // Null titles become empty so callers can use the title without a null check.
                    if (currentItem.title == null)
                        currentItem.title = "";

                    if (withContent){
                        // Edited items take their body from e_desc. All others use i_body.
                        byte[] body = c.getBlob(currentItem.isEdited ?  c.getColumnIndex("e_desc") : c.getColumnIndex("i_body"));
                        // Only original rows are gzip-decompressed when the compressor is on.
                        // Edited and added rows hold plain text.
                        String convertedBody = isCompressorSupported && !currentItem.isEdited && !currentItem.isAdded ? Helper.decompressGzip(body) : new String(body);
                        // A new TextFormatter is made for each row.
                        TextFormatter formatter = new TextFormatter(context);

                        // HTML produced by the formatter is reduced to plain text. The tag handler
                        // covers the strike and list tags.
                        Spanned replacement = Html.fromHtml(formatter.format("", convertedBody), null, new StrikeListTagHandler());
                        // toString drops the spans and keeps only the text.
                        String finalBody = replacement.toString();

                        // A note, when present, is placed above the body with a "---" line between
                        // them.
                        if(withNote && !c.isNull(c.getColumnIndex("n_i_id")))
                            finalBody = c.getString(c.getColumnIndex("n_note")) + "\n" + "---\n" + finalBody;

                        // The category title is prepended last, so it ends up above the note.
                        if (AppUtils.isCategoryModeEnabled(context) && !c.isNull(c.getColumnIndex("c_id"))){
                            finalBody = c.getString(c.getColumnIndex("c_title")) + "\n\n" + finalBody;
                        }

                        currentItem.description = finalBody;
                    }
                    items.add(currentItem);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!c.isClosed())
                c.close();
        }

        return items;
    }


    /**
     * Falls back to 1 when the table is empty or the query fails.
     */
    public int getFirstItemId() {
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c = null;
        int firstID = 1;
        try {
            c = db.rawQuery(Queries.FIRST_ID, null);
            if (c.getCount() > 0){
                c.moveToFirst();
                firstID = c.getInt(0);
            }
        } catch (RuntimeException ignored){
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return firstID;
    }


    /**
     * Counts titles of exactly numberOfLetters characters in which every character is one of
     * lettersParam's characters. Repeats are allowed.
     */
    public int countItemsMatchingLetters(int idx, int numberOfLetters, String lettersParam) {
        List<String> querySelectTmp = new ArrayList<>();
        List<String> whereTmp = new ArrayList<>();

        StringBuilder letterList = new StringBuilder("(");
        String[] letterArgs = new String[lettersParam.length()];
        for (int i = 0; i < lettersParam.length(); i++) {
            // Numbered placeholders let each position's IN list reuse the same arguments. For
            // "abc" the list is "(?1,?2,?3)", bound to "a", "b", "c".
            letterList.append(i == 0 ? "" : ",").append("?").append(i + 1);
            // Each letter becomes its own bound argument, one per numbered placeholder.
            letterArgs[i] = String.valueOf(lettersParam.charAt(i));
        }
        letterList.append(")");
        String letters = letterList.toString();

        for (int j = 1; j <= numberOfLetters; j++) {
            // Each position j gets its own alias aj, taken with substr(title, j, 1).
            querySelectTmp.add("substr(ii_i_title," + j + ",1) a" + j);
            whereTmp.add("a" + j + " in " + letters);
        }

        querySelectTmp.add("ii_i_id");
        querySelectTmp.add("ii_i_title");

        // idx is compared with ii_lang only for two-language dictionaries.
        if (AppUtils.isTwoLanguageSupported(context))
            whereTmp.add("ii_lang = " + idx);

        // The exact length keeps longer titles with a matching prefix out of the count.
        whereTmp.add("LENGTH(ii_i_title) = " + numberOfLetters);

        String querySelect = JoinHelper.Companion.joinWithAffixes(",", "", "", querySelectTmp);
        String where= JoinHelper.Companion.joinWithAffixes(" AND ", "", "", whereTmp);
        String sql = "SELECT " + querySelect + " FROM items_info WHERE " + where;

        Log.v("devlogdb","devlogdb: sql:"+sql);

        int count = 0;
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c = null;
        try {
            // The count is the number of rows returned.
            c = db.rawQuery(sql, letterArgs);
            count = c.getCount();
        } catch (RuntimeException ignored){
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return count;
    }


    /**
     * Child rows in bookmark_items are deleted before bookmarks. Only the bookmarks count is
     * returned.
     */
    public long clearBookmarks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("bookmark_items", null, null);
        return db.delete("bookmarks", null, null);
    }

    /**
     * categoryIds values filter on ii_col_int_2. language 0 or 1 limits the language, and any other
     * value applies no language filter. A limit of 0 or less means no LIMIT.
     */
    public List getItemIds(int limit, int language, List categoryIds) {
        List itemList = new ArrayList();

        StringBuilder where = new StringBuilder();
        String limitQuery = "";
        // A null or empty category list adds no category condition.
        if(categoryIds != null && categoryIds.size() > 0){
            StringBuilder ids = new StringBuilder();
            for (Integer id : (List<Integer>) categoryIds){
                ids.append(ids.length() == 0 ? ""  : ",").append(id);
            }
            // The " AND " is added only when an earlier condition exists, so the clause never
            // starts with it.
            if(where.length() > 0)
                where.append(" AND ");

            where.append("ii_col_int_2 IN (" + ids.toString() + ")");
        }

        // Language values other than 0 and 1 add no language condition.
        if (language == 0){
            if(where.length() > 0)
                where.append(" AND ");
            where.append(" ii_lang = 0 ");
        } else if (language == 1){
            if(where.length() > 0)
                where.append(" AND ");
            where.append("  ii_lang = 1 ");
        }

        if (limit > 0)
            limitQuery = "LIMIT " + limit;
        // Example: categories [2, 5], language 1 and limit 10 give WHERE ii_col_int_2 IN (2,5) AND
        // ii_lang = 1 and LIMIT 10.
        String selectQuery = String.format(Queries.ITEM_IDS,
                where.length() > 0 ? " WHERE " + where.toString() : "",
                limitQuery);


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        try {
            c = db.rawQuery(selectQuery,null);
        } catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Errors beginning with "no such table:" are reported as a missing table. Any other
            // error is passed as false.
            if (e.getMessage().substring(0, 14).equals("no such table:"))
                handleMissingTable(true);
            else
                handleMissingTable(false);
            return itemList;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    int itemID = c.getInt(c.getColumnIndex("ii_i_id"));
                    itemList.add(itemID);
                } while (c.moveToNext());
            }
        }catch (RuntimeException ignored){
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }

        return itemList;
    }

    /**
     * Deletes every favorite row and returns how many were removed.
     */
    public long clearFavorites() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("favorite", null, null);
    }

    /**
     * Same filters as getItemIds, plus single-word titles only. Titles with a space, hyphen,
     * comma, equals sign, dot or parenthesis are skipped, and titles must be longer than four
     * characters.
     */
    public List getSimpleItemIds(int limit, int language, List categoryIds) {
        List itemList = new ArrayList();


        StringBuilder where = new StringBuilder();
        String limitQuery = "";
        if(categoryIds != null && categoryIds.size() > 0){
            StringBuilder ids = new StringBuilder();
            for (Integer id : (List<Integer>) categoryIds){
                ids.append(ids.length() == 0 ? ""  : ",").append(id);
            }
            if(where.length() > 0)
                where.append(" AND ");

            where.append("ii_col_int_2 IN (" + ids + ")");
        }

        if (language == 0){
            if(where.length() > 0)
                where.append(" AND ");
            where.append(" ii_lang = 0 ");
        } else if (language == 1){
            if(where.length() > 0)
                where.append(" AND ");
            where.append("  ii_lang = 1 ");
        }

        // The title conditions always apply, so this query always has a WHERE clause.
        if(where.length() > 0)
            where.append(" AND ");

        where.append(" ii_i_title NOT LIKE '% %'")
                .append(" AND ii_i_title NOT LIKE '%-%' ")
                .append(" AND ii_i_title NOT LIKE '%,%' ")
                .append(" AND ii_i_title NOT LIKE '%=%' ")
                .append(" AND ii_i_title NOT LIKE '%.%' ")
                .append(" AND ii_i_title NOT LIKE '%)%' ")
                .append(" AND ii_i_title NOT LIKE '%(%' ")
                .append(" AND LENGTH(ii_i_title) > 4");


        // Under the title rules above, house passes, to go fails on the space, well-known fails on
        // the hyphen, and walk fails the length test.
        if (limit > 0)
            limitQuery = "LIMIT " + limit;
        String selectQuery = String.format(Queries.ITEM_IDS,
                where.length() > 0 ? " WHERE " + where : "",
                limitQuery);


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        try {
            c = db.rawQuery(selectQuery,null);
        } catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:"))
                handleMissingTable(true);
            else
                handleMissingTable(false);
            return itemList;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    int itemID = c.getInt(c.getColumnIndex("ii_i_id"));
                    itemList.add(itemID);
                } while (c.moveToNext());
            }
        }catch (RuntimeException ignored){
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }

        return itemList;
    }


    /**
     * Deletes every history row and returns how many were removed.
     */
    public long clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("history", null, null);
    }

    /**
     * Same filters as getItemIds, but returns DictItem objects carrying the id and title.
     */
    public List getItemList(int limit, int language, List categoryIds) {
        List itemList = new ArrayList();

        StringBuilder where = new StringBuilder();
        String sql = "";

        if(categoryIds != null && categoryIds.size() > 0){
            StringBuilder ids = new StringBuilder();
            for (Integer id : (List<Integer>) categoryIds){
                ids.append(ids.length() == 0 ? ""  : ",").append(id);
            }
            if(where.length() > 0)
                where.append(" AND ");

            where.append("ii_col_int_2 IN (" + ids.toString() + ")");
        }

        if (language == 0){
            if(where.length() > 0)
                where.append(" AND ");

            where.append(" ii_lang = 0 ");

        }else if (language == 1){
            if(where.length() > 0)
                where.append(" AND ");
            where.append("  ii_lang =1 ");
        }

        if (limit > 0)
            sql = "LIMIT " + limit;
        // ITEM_TITLES takes the same WHERE and LIMIT parts as ITEM_IDS does in getItemIds.
        String selectQuery = String.format(Queries.ITEM_TITLES,
                where.length() > 0 ? " WHERE " + where.toString() : "",
                sql);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        try {
            c = db.rawQuery(selectQuery,null);
        } catch (RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:"))
                handleMissingTable(true);
            else
                handleMissingTable(false);
            return itemList;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    int itemID = c.getInt(c.getColumnIndex("ii_i_id"));
                    String itemTitle = c.getString(c.getColumnIndex("ii_i_title"));
                    // The two trailing zeros are passed to the constructor as they are; no
                    // language or other flag is read from the row.
                    itemList.add(new DictItem(itemID, itemTitle,0,0));
                } while (c.moveToNext());
            }
        }catch (RuntimeException ignored){
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }

        return itemList;
    }


    /**
     * Deletes history rows strictly older than before; rows created exactly at before are kept.
     * The value is bound as an argument.
     */
    public long deleteHistoryBefore(int before) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("history",  "hi_created_date < ? ", new String[]{""+before});
    }

    public List searchItems(String searchPhrase, int offset, CategoryInfo currentCategoryInfo, boolean isFromUI) {

        List items;

        String originalPhrase = searchPhrase;
        // The phrase is normalized first, and originalPhrase keeps the raw text for the empty
        // check below.
        searchPhrase = Helper.normalizeForSearch(searchPhrase, context);

        // A category with mode above zero, opened without a phrase and not from the UI, lists its
        // subcategories instead of items. That list is returned whole on the first page, so any
        // later offset yields an empty list.
        if (currentCategoryInfo != null &&
                currentCategoryInfo.mode>0 && !isFromUI && searchPhrase.isEmpty() ) {

            if (offset>0)
                return new ArrayList<>();

            return getSubCategories(currentCategoryInfo);
        }

        items = new ArrayList<>();


        // Outside a category, a phrase that normalizes to nothing (for example only stripped
        // characters) returns no rows rather than the full unfiltered list.
        if (currentCategoryInfo == null && !originalPhrase.isEmpty() && searchPhrase.isEmpty())
            return items;

        List<String> clauses = new ArrayList<>();


        // Only primary language 0 or 1 adds a language filter; any other value searches both
        // languages.
        if (AppUtils.isTwoLanguageSupported(context)) {
            int pl = AppUtils.getPrimaryLanguage(context);
            if (pl == 0 || pl == 1)
                clauses.add("ii_lang=" + pl + " ");
        }

        // Outside category mode the literals 9, 10, 11 and 12 fill the four category column slots,
        // so the select has the same column count in both modes.
        String selectQuery = String.format(Queries.SELECT_COLUMNS,
                AppUtils.isCategoryModeEnabled(context) ? "c_id, c_title,c_icon,c_index_1, "
                        : " 9, 10, 11, 12, ");

        if (AppUtils.isFulltextSearchEnabled(context))
            selectQuery += Queries.FULLTEXT_FILTER;
        else
            selectQuery += Queries.LIKE_FILTER;

        selectQuery += AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id "
                : " ";

        CategoryInfo categoryInfo = currentCategoryInfo;

        // The shared root instance from CategoryInfo.getInstance adds no category clause, so a
        // search there covers all items.
        if (categoryInfo != null && categoryInfo != CategoryInfo.getInstance()) {
            if (categoryInfo.mode == 0) {
                int subId = categoryInfo.id;
                // A mode 0 category filters by its own id in ii_col_int_2.
                clauses.add("ii_col_int_2 = " + subId);
            } else {
                // For a category with mode above zero, items are kept by the c_index_1 range
                // strictly between total and enabledCount, both bounds excluded.
                clauses.add("c_index_1 > " + categoryInfo.total);
                clauses.add("c_index_1 < " + categoryInfo.enabledCount);
            }
        }

        // The clause keeps a %s, and the query is passed together with the phrase to the Helper
        // builder below.
        if (!searchPhrase.isEmpty())
            clauses.add(AppUtils.isFulltextSearchEnabled(context) ? "i_title MATCH %s " : "ii_col_text_1 LIKE %s ");

        // Clauses are ANDed, e.g. ii_lang=0 AND ii_col_int_2 = 4 AND the phrase clause.
        selectQuery += clauses.size() > 0 ? " WHERE " + TextUtils.join(" AND ", clauses) : " ";

        if (!searchPhrase.isEmpty()) {
            if (AppUtils.isFulltextSearchEnabled(context)) {
                selectQuery = Helper.buildFilteredQuery(context, selectQuery, searchPhrase);
            } else {
                selectQuery = Helper.buildLikeQuery(context, selectQuery, searchPhrase);
            }
        }

        // The union with matching categories is added only for the root category instance or a
        // category whose mode is above zero, and only while category mode is on; an explicit mode
        // 0 category lists its own items only.
        if (AppUtils.isCategoryModeEnabled(context) && categoryInfo != null &&
                (categoryInfo == CategoryInfo.getInstance() || categoryInfo.mode > 0)) {
            String last = selectQuery;
            String quotedPhrase = searchPhrase.replace("'", "''");
            // Single quotes are doubled because the phrase is spliced into the union query as a
            // SQL literal; "it's" becomes "it''s". Done after the filter is built, so only this
            // copy is escaped.
            selectQuery = String.format(Queries.SEARCH_UNION_QUERY, quotedPhrase, quotedPhrase, last);
        }

        // Pages are fixed at 100 rows; offset is a row count, so the next page is offset + 100.
        selectQuery += " LIMIT " + offset + ",100";

        Log.v("alex", "alex: selectQuery: "+selectQuery);


        SQLiteDatabase dbase = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = dbase.rawQuery(selectQuery, null);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // A failed query is reported, then routed by message prefix: "no such table:" (14
            // chars) selects the missing-table path with true, anything else with false. The
            // caller still gets an empty list, not null.
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                handleMissingTable(true);
            } else {
                handleMissingTable(false);
            }
            return items;
        }

        // Null is returned here, unlike the empty list returned on a query failure; callers have
        // to handle both.
        if (cursor == null)
            return null;

        try {
            if (cursor.moveToFirst()) {
                do {

                    // rows flagged in column 13 are categories, the rest are dictionary items
                    if (cursor.getInt(13) == 1) {
                        CategoryInfo category = new CategoryInfo();
                        // Category rows are read by position: 0 id, 1 index, 2 title, then flags
                        // and counts from 4 to 11; position 3 is not read.
                        category.id = cursor.getInt(0);
                        category.index = cursor.getInt(1);
                        category.title = cursor.getString(2);
                        category.expanded = !cursor.isNull(4) && cursor.getInt(4) == 1 ? true : false;
                        category.selectedCount = cursor.getInt(5);
                        category.mode = cursor.getInt(6);
                        category.total = cursor.getInt(7);
                        category.enabledCount = cursor.getInt(8);
                        category.visible = !cursor.isNull(9) && cursor.getInt(9) == 1 ? true : false;
                        category.loading = !cursor.isNull(10) && cursor.getInt(10) == 1 ? true : false;
                        category.dirty = !cursor.isNull(11) && cursor.getInt(11) == 1 ? true : false;
                        category.type = DictItem.TYPE_TWO;
                        items.add(category);

                    } else {
                        DictItem dictItem = new DictItem();

                        // Item rows use other positions: 0 id, 1 title, 2 favorite, 3 bookmark
                        // count, 4 bookmark color, 5 note, 6 edited, 7 added and 8 language.
                        dictItem.id = cursor.getInt(0);
                        dictItem.title = cursor.getString(1);
                        dictItem.type = DictItem.TYPE_NONE;
                        // Column 8 holds the language only when two-language support is on;
                        // otherwise it is set to 0.
                        dictItem.lang = AppUtils.isTwoLanguageSupported(context) ? cursor.getInt(8) : 0;
                        dictItem.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1 ? true : false;
                        dictItem.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1 ? true : false;
                        dictItem.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                        dictItem.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1 ? true : false;
                        dictItem.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        dictItem.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                        // Bookmarks are fetched with an extra query per item, and only for items
                        // whose bookmark count is above zero.
                        if (dictItem.bookmarkCount > 0)
                            dictItem.bookmarkList = this.getBookmarksForItem(dictItem.id);

                        if (dictItem.title == null)
                            dictItem.title = "";

                        // Columns 9 to 11 carry category data only in category mode; in the other
                        // mode they hold the constant placeholders and are ignored.
                        if (AppUtils.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            CategoryInfo ci2 = new CategoryInfo();
                            ci2.id = cursor.getInt(9);
                            ci2.title = cursor.getString(10);
                            ci2.expanded = !cursor.isNull(11) && cursor.getInt(11) == 1 ? true : false;
                            dictItem.categoryItem = ci2;
                        }
                        items.add(dictItem);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed on every exit from row reading, including an exception thrown
            // while mapping a row.
            if (!cursor.isClosed()) {
                cursor.close();
            }

        }
        return items;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logDebug("on Create");
        // SQLiteOpenHelper calls onCreate for a file whose stored version is 0, and the seeding is
        // handed to DatabaseSeeder with this helper and the context.
        DatabaseSeeder.seedDatabase(db, this, context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Write-ahead logging is turned off each time the database is opened, so the database runs
        // in its default journal mode.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The versions are recorded before any copy starts, so a failed replace copy can write
        // currentVersion back onto the file.
        this.currentVersion = oldVersion;
        this.newVersion = newVersion;
        busy = true;

        if (context != null) {
            // Pairs come from a string-array resource, one old-new pair per entry.
            String[] forcedUpdatePairs = context.getResources().getStringArray(AppResources.ACTION_UPDATE_LIST);
            String packageName = context.getPackageName();
            boolean actionUpdated = false;
            for (int i = 0; i < forcedUpdatePairs.length; i++) {
                // Example: 3-4 splits into [3, 4] and matches an upgrade from 3 to 4, while
                // entries such as a-4 or 3-4-5 are skipped.
                String[] values = forcedUpdatePairs[i].split("-");
                // Entries of the update list are "old-new" version pairs; malformed or non-numeric
                // entries are skipped. A matching pair, only for this package name, forces an
                // update instead of the regular update task.
                if (values.length == 2 && isNumeric(values[0]) && isNumeric(values[1])) {
                    int fromVersion = Integer.parseInt(values[0]);
                    int toVersion = Integer.parseInt(values[1]);
                    // The pair counts only when the package name equals the fixed name in this
                    // check.
                    if (oldVersion == fromVersion && newVersion == toVersion && packageName.equals("com.example.lexicon")) {
                        // This call and the fallback below both run the copy in replace mode, so
                        // the user data is merged into the new file either way.
                        forceUpdate();
                        actionUpdated = true;
                    }
                }
            }
            // The regular update task runs only when no pair matched; with a null context neither
            // path runs.
            if (!actionUpdated)
                startUpdateTask(true);
        }

    }

    public int countItems() {
        SQLiteDatabase dbase = this.getReadableDatabase();
        int res = 0;
        Cursor cursor = null;
        try {
            // The count is read from the first column of the first row of COUNT_ITEMS_QUERY.
            cursor = dbase.rawQuery(Queries.COUNT_ITEMS_QUERY, null);
            // The count stays 0 when the query returns no row or throws.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                res = cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            // the count stays 0 on failure
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return res;
    }

    public DictItem getItemById(int id) {
        SQLiteDatabase dbase = this.getReadableDatabase();

        Cursor cursor = null;
        DictItem item = null;
        try {
            // Returns null when no row has this id or the query fails, since exceptions here are
            // swallowed.
            cursor = dbase.rawQuery(Queries.ITEM_BY_ID_QUERY, new String[]{"" + id});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                // The id comes from i_id of the joined row rather than from ii_i_id.
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));

                item.body = cursor.getBlob(cursor.getColumnIndex("i_body"));

                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Removes one bookmark_items row by its bi_id, the value getItemsByBookmark stores as
     * bookmarkItemId; the bookmark itself stays.
     */
    public int deleteBookmarkItem(int id) {
        return getWritableDatabase().delete("bookmark_items", "bi_id = ? ", new String[]{"" + id});
    }

    public DictItem loadDailyItem(Context context) {

        DictItem item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase dbase = this.getReadableDatabase();
            // The context passed in, not the helper's field, decides whether the category join is
            // added and whether categories are read.
            cursor = dbase.rawQuery(String.format(Queries.DAILY_ITEM_QUERY,
                    AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1 ? true : false;
                item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1 ? true : false;
                // Edited items read their body from e_desc instead of i_body.
                item.body = cursor.getBlob(item.isEdited ? cursor.getColumnIndex("e_desc") : cursor.getColumnIndex("i_body"));
                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                // A null language column maps to language 0.
                item.lang = !cursor.isNull(cursor.getColumnIndex("ii_lang")) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                if (AppUtils.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                    CategoryInfo ci = new CategoryInfo();
                    ci.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    ci.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.categoryItem = ci;
                }
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Same mapping as the daily item; only the query used to pick the row differs.
     */
    public DictItem loadRandomItem(Context context) {
        DictItem item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase dbase = this.getReadableDatabase();
            // RANDOM_ITEM_QUERY takes only the join text as its argument.
            cursor = dbase.rawQuery(String.format(Queries.RANDOM_ITEM_QUERY,
                    AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1 ? true : false;
                item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1 ? true : false;
                item.body = cursor.getBlob(item.isEdited ? cursor.getColumnIndex("e_desc") : cursor.getColumnIndex("i_body"));
                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                item.lang = !cursor.isNull(cursor.getColumnIndex("ii_lang")) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                if (AppUtils.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                    CategoryInfo ci = new CategoryInfo();
                    ci.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    ci.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.categoryItem = ci;
                }
            }
        } catch (RuntimeException e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    public DictItem loadSpecialItem(Context context) {

        DictItem item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase dbase = this.getReadableDatabase();

            // SPECIAL_ITEM_QUERY is formatted with the same join text, and the mapping below
            // matches loadDailyItem.
            cursor = dbase.rawQuery(String.format(Queries.SPECIAL_ITEM_QUERY,
                    AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " "), null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();

                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                item.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1 ? true : false;
                item.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1 ? true : false;
                item.body = cursor.getBlob(item.isEdited ? cursor.getColumnIndex("e_desc") : cursor.getColumnIndex("i_body"));
                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                item.lang = !cursor.isNull(cursor.getColumnIndex("ii_lang")) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                if (AppUtils.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                    CategoryInfo ci = new CategoryInfo();
                    ci.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                    ci.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.categoryItem = ci;
                }
            }
        } catch (RuntimeException e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    public void fillFavorites() {
        SQLiteDatabase dbase = this.getWritableDatabase();

        // Inserts 999 rows, each with a random item id between 10 and 6000 inclusive. The date
        // starts 1,000,000,000 ms before now and moves one day forward per row, so most dates land
        // in the future.
        for (int i = 1; i < 1000; i++) {
            ContentValues values = new ContentValues();

            int itemId = new Random().nextInt(5991) + 10;
            System.out.println("id:" + itemId);
            values.put("f_i_id", itemId);
            long a = System.currentTimeMillis() - 1000000000L + i * 3600L * 24L * 1000L;
            values.put("f_created_date", a);
            dbase.insert("favorite", null, values);
        }
    }

    public void fillHistory() {
        SQLiteDatabase dbase = this.getWritableDatabase();

        // Mirrors fillFavorites for the history table. The millisecond dates exceed
        // Integer.MAX_VALUE, the case that getHistoryPage and getHistoryList divide by 1000.
        for (int i = 1; i < 1000; i++) {
            ContentValues values = new ContentValues();

            int itemId = new Random().nextInt(5991) + 10;
            System.out.println("id:" + itemId);
            values.put("hi_i_id", itemId);
            long a = System.currentTimeMillis() - 1000000000L + i * 3600L * 24L * 1000L;
            values.put("hi_created_date", a);
            dbase.insert("history", null, values);
        }
    }

    /**
     * Deletes every note and returns how many were removed.
     */
    public long clearNotes() {
        SQLiteDatabase dbase = this.getWritableDatabase();
        long deleted = dbase.delete("note",
                null,
                null);

        return deleted;
    }

    /**
     * Placeholders in order: category join, sort column, sort direction, offset, row count. The
     * join drops notes whose item has no items_info row.
     */
    String noteItemsQuery = " SELECT * from note" + " LEFT JOIN items_info ON n_i_id=ii_i_id %s " + " WHERE ii_i_id IS NOT NULL " + " ORDER BY %s %s " + " LIMIT %s, %s";

    public List loadNotes(int index, int sort, int count) {
        List notes = new ArrayList();

        String sortColumn = "";
        String orderby = "";

        // The category join fills the first placeholder of noteItemsQuery.
        String catCondition = AppUtils.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        // Sort codes: 3 is title ascending and 2 title descending, both ignoring case; 1 is update
        // date ascending; 0 and any other value give update date descending.
        if (sort == 3) {
            orderby = " COLLATE NOCASE " + Queries.SORT_ASC;
            sortColumn = "ii_i_title";
        } else if (sort == 2) {
            orderby = " COLLATE NOCASE " + Queries.SORT_DESC;
            sortColumn = "ii_i_title";
        } else if (sort == 1) {
            orderby = Queries.SORT_ASC;
            sortColumn= "n_updated_date";
        } else if (sort == 0) {
            orderby = Queries.SORT_DESC;
            sortColumn= "n_updated_date";
        }else {
            orderby = Queries.SORT_DESC;
            sortColumn= "n_updated_date";
        }


        // The chosen sort is stored before the query runs, so it is kept even when the query
        // fails.
        AppUtils.saveFilterPreference(context, "last_note_sort_column", sortColumn);
        AppUtils.saveFilterPreference(context, "last_note_sort_type", orderby);

        // A count of zero or below falls back to pages of 100 notes.
        String sql = String.format(noteItemsQuery, catCondition, sortColumn, orderby, index + "", count > 0 ? count : 100);
        // Example: index 200, sort 3 and count 0 give ORDER BY ii_i_title COLLATE NOCASE with the
        // ascending keyword, then LIMIT 200, 100.
        SQLiteDatabase dbase = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = dbase.rawQuery(sql, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage().substring(0, 14).equals("no such table:")) {
                handleMissingTable(true);
            } else {
                handleMissingTable(false);
            }
            return notes;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    // Each note gets a DictItem tag describing its item, filled from the joined
                    // items_info row.
                    note.tag = new DictItem();

                    note.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                    note.setBookId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                    note.setText(cursor.getString(cursor.getColumnIndex("n_note")));
                    note.setType(cursor.getInt(cursor.getColumnIndex("n_position")));
                    // Dates are read with getInt, so values larger than an int are cut down.
                    note.setCreatedAt(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                    note.setUpdatedAt(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
                    note.tag.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    note.tag.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    note.tag.type = DictItem.TYPE_NONE;
                    note.tag.lang = AppUtils.isTwoLanguageSupported(context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    note.tag.isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1 ? true : false;
                    note.tag.isAdded = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1 ? true : false;
                    // Every row comes from the note table, so each item is marked as having a
                    // note.
                    note.tag.hasNote = true;
                    if (AppUtils.isCategoryModeEnabled(context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                        CategoryInfo ci = new CategoryInfo();
                        ci.id = cursor.getInt(cursor.getColumnIndex("c_id"));
                        ci.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        // ci.expanded is taken from the c_icon column here.
                        ci.expanded = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1 ? true : false;
                        note.tag.categoryItem = ci;
                    }
                    notes.add(note);
                } while (cursor.moveToNext());
            }

        } catch (RuntimeException e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Synchronized so two callers cannot close the shared connection at once. getReadableDatabase
     * may open the database just to close it again.
     */
    public synchronized void closeDatabase() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    public long addBookmark(ThreadItem threadItem) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only title and color are set, so the creation date is left to the table default.
        values.put("b_title", threadItem.title);
        values.put("b_color", threadItem.color);

        logDebug("add bookmark: title:" + threadItem.title+"; color:"+threadItem.color);

        // Inserting Row
        return db.insert("bookmarks", null, values);
    }

    public int removeBookmarkItem(int threadItemId, int itemId) {

        SQLiteDatabase db = this.getWritableDatabase();

        // It's a good practice to use parameter ?, instead of concatenate string
        return db.delete("bookmark_items", "bi_b_id = ? AND bi_i_id = ?",
                new String[]{threadItemId + "", itemId + ""});

    }

    public List smartSearch(String query) {
        List result = new ArrayList();
        // Lower-casing uses the app locale so it matches how search text is compared.
        query = query.toLowerCase(AppUtils.getLocale(context));
        // The search table name and the lower-cased text go to Helper.buildWordQuery, whose result
        // is the SQL that runs below.
        query = Helper.buildWordQuery(context, DbContract.SEARCH_TABLE, query);
        // Results are capped at the first 100 rows.
        query += " LIMIT 0, 100";

        Logger.log("smart search: query: " + query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor;

        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);

            return result;
        }

        if (cursor == null) {
            return null;
        }

        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {

                    DictItem item = new DictItem();
                    // The id is read from search_i_id.
                    item.id = cursor.getInt(cursor
                            .getColumnIndex("search_i_id"));
                    item.title = cursor.getString(cursor
                            .getColumnIndex("ii_i_title"));

                    result.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed())
                cursor.close();
        }

        return result;

    }

    public boolean addBookmarkItem(Folder folder) {
        // The pair is checked first so the same item is never added twice to one bookmark; false
        // means it was already there or the insert failed.
        if(hasBookmarkItem(folder.details.id,folder.latest.id))
            return false;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // folder.latest supplies the bookmark id and folder.details the item id.
        values.put("bi_b_id", folder.latest.id);
        values.put("bi_i_id", folder.details.id);

        long id = db.insert("bookmark_items", null, values);

        if (id < 0)
            return false;

        // On success the folder is refreshed in place with the new row id and reloaded item and
        // bookmark details.
        folder.id = (int) id;
        // details is replaced by a fresh load, and its bookmarkItemId is then set to the new row
        // id.
        folder.details = getItemDetails(folder.details.id, false, false);
        folder.latest = getBookmark(folder.latest.id);
        folder.details.bookmarkItemId = folder.id;

        return true;
    }

    public long deleteHistory(int itemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is an int, so concatenating it into the clause cannot alter the SQL.
        return db.delete("history", "hi_i_id=" + itemId, null);
    }

    public DictItem loadItemAt(int position, Context context) {

        // order_column gives a stable pseudo-random order derived from the item id
        String query = "SELECT *, ((1103515245*ii_i_id+12345)%2147483648) order_column " +
                " FROM items_info LEFT JOIN edit ON ii_i_id=e_i_id" +
                (!AppUtils.isCategoryModeEnabled(context) ? "" : " LEFT JOIN category ON c_id = ii_col_int_2") +
                " LEFT JOIN items" +
                " ON ii_i_id=i_id" +
                " ORDER BY order_column ";
        Log.v("devlogdb", "devlogdb: sql:" + query);

        DictItem item = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);

            // The modulo runs before the count check, so an empty result set raises
            // ArithmeticException here; it lands in the RuntimeException handler and null is
            // returned. For non-empty sets any position wraps, e.g. position 25 over 10 rows reads
            // row 5.
            int positionPerPage = position % cursor.getCount();

            if (cursor.getCount() > 0) {
                cursor.moveToPosition(positionPerPage);

                item = new DictItem();
                item.id = cursor.getInt(cursor
                        .getColumnIndex("ii_i_id"));
                item.title = cursor.getString(cursor
                        .getColumnIndex("ii_i_title"));
                item.body = cursor.getBlob(cursor
                        .getColumnIndex("i_body"));
                item.isEdited = !cursor.isNull(cursor
                        .getColumnIndex("ii_edited")) &&
                        cursor.getInt(cursor
                                .getColumnIndex("ii_edited")) == 1;
                item.isAdded = !cursor.isNull(cursor
                        .getColumnIndex("ii_added")) &&
                        cursor.getInt(cursor
                                .getColumnIndex("ii_added")) == 1;
                item.favorite = cursor.isNull(cursor
                        .getColumnIndex("ii_fav")) ? 0 :
                        cursor.getInt(cursor
                                .getColumnIndex("ii_fav"));
                // Edited items take their body from the edit table's e_desc instead of i_body,
                // which replaces the value read a few lines above.
                item.body = cursor.getBlob(item.isEdited
                        ? cursor.getColumnIndex("e_desc") :
                        cursor.getColumnIndex("i_body"));
                item.lang = cursor.isNull(cursor
                        .getColumnIndex("ii_lang")) ? 0 :
                        cursor.getInt(cursor
                                .getColumnIndex("ii_lang"));
                // The c_id and c_title columns exist only when the category join was added, so
                // this check must use the same setting that built the query.
                if (AppUtils.isCategoryModeEnabled(context) &&
                        !cursor.isNull(cursor
                                .getColumnIndex("c_id"))) {
                    item.categoryItem = new CategoryInfo();
                    item.categoryItem.id = cursor.getInt(cursor
                            .getColumnIndex("c_id"));
                    item.categoryItem.title = cursor.getString(cursor
                            .getColumnIndex("c_title"));
                }
            }

        } catch (RuntimeException ex) {
            ex.printStackTrace();

            Log.v("devlogdb", "devlogdb: " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return item;
    }

    /**
     * New categories are top-level with zero counts; c_s_title holds the lower-cased title for
     * searching.
     */
    public int addCategory(CategoryInfo categoryItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every new category gets parent 0 and counts of 0.
        values.put("c_p_id", 0);
        values.put("c_title", categoryItem.title);
        // toLowerCase without a locale uses the default locale.
        values.put("c_s_title", categoryItem.title.toLowerCase());
        values.put("c_i_count", 0);
        values.put("c_f_count", 0);
        values.put("c_col_3", 1);

        long id = db.insert("category", null, values);

        // Returns -1 when the insert fails.
        return (int) id;
    }

    public boolean deleteNote2(int noteId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // True when at least one note row was deleted.
        return db.delete("note", "n_id=" + noteId, null) > 0;
    }

    public boolean importBackup(JSONObject json, ProgressListener listener) {


        // Sections are imported in a fixed order: favority, note, edit, history, bookmark and then
        // items. The bookmark section has to come before items because items look up bookmarks
        // through the map built there.
        SQLiteDatabase db = getWritableDatabase();
        try {

            // The key favority matches what exportData writes.
            if (json.has("favority")) {

                JSONArray array = json.getJSONArray("favority");

                int length = array.length();

                for (int j = 0; j < array.length(); j++) {
                    // Cancelling stops only the current section; later sections still run and the
                    // method still returns true.
                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    //insert db
                    String sql = "INSERT INTO favorite (f_i_id) SELECT " + id + " WHERE NOT EXISTS(SELECT 1 FROM favorite WHERE f_i_id = " + id + ");";

                    // NOT EXISTS skips an item that is already a favorite, so importing the same
                    // backup twice adds no duplicate rows; the id is concatenated as an int.
                    db.execSQL(sql);

                    // Progress is reported per entry as the entry index and the section length.
                    if (listener != null)
                        listener.onProgress(j, length);
                }
            }

            if (json.has("note")) {

                JSONArray array = json.getJSONArray("note");

                int length = array.length();

                for (int j = 0; j < array.length(); j++) {
                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    String note = ((JSONObject)array.get(j)).getString("note");
                    int pos = ((JSONObject)array.get(j)).getInt("pos");

                    Note n = new Note();
                    n.setBookId(id);
                    n.setText(note);
                    n.setType(pos);

                    // Notes have no existence check, so importing the same backup again stores
                    // each note again.
                    insertNote(n);

                    if (listener != null)
                        listener.onProgress(j, length);
                }
            }

            if (json.has("edit")) {

                JSONArray array = json.getJSONArray("edit");

                int length = array.length();

                for (int j = 0; j < array.length(); j++) {
                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    String desc = ((JSONObject)array.get(j)).getString("desc");
                    int ts = ((JSONObject)array.get(j)).getInt("ts");

                    DictItem c = new DictItem();
                    c.id = id;

                    // saveEdit inserts a new edit row; its result is not checked here.
                    saveEdit(c, desc, ts);

                    if (listener != null)
                        listener.onProgress(j, length);
                }
            }

            if (json.has("history")) {
                JSONArray array;
                int length;
                try {
                    array = json.getJSONArray("history");
                    length = array.length();

                } catch (JSONException ex) {
                    // A bad "history" array closes the database and returns false, although
                    // earlier sections have already been written; no transaction wraps the import.
                    ex.printStackTrace();
                    db.close();
                    return false;
                }

                for (int j = 0; j < array.length(); j++) {

                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    int id = ((JSONObject)array.get(j)).getInt("id");
                    int ts = ((JSONObject)array.get(j)).getInt("ts");
                    // A missing or non-positive timestamp is replaced by the current time in
                    // seconds, which also means the duplicate check can no longer match an earlier
                    // import of that entry.
                    if(ts<1)
                        ts = (int) (System.currentTimeMillis()/1000);


                    //insert db
                    String sql = "INSERT INTO history (hi_i_id,hi_created_date) SELECT "+id+","+ts+" WHERE NOT EXISTS(SELECT 1 FROM history WHERE hi_i_id="+id+" AND hi_created_date="+ts+");";

                    // A history entry is skipped when the same item and time are already stored.
                    db.execSQL(sql);

                    if (listener != null)
                        listener.onProgress(j, length);

                }
            }

            // Maps each backup bookmark id to the id it has in this database; the later "items"
            // section resolves per-item bookmark references through it, so bookmarks must be
            // imported before items.
            HashMap<Integer, Integer> bookmarkItems = new HashMap<>();
            if (json.has("bookmark")) {
                JSONArray bookmarks;
                int length = 0;
                bookmarks = json.getJSONArray("bookmark");

                // Total progress for bookmarks counts their nested items, not the bookmarks, so
                // counter advances once per item across all bookmarks.
                for (int j = 0; j < bookmarks.length(); j++) {
                    if (((JSONObject)bookmarks.get(j)).has("items"))
                        length += ((JSONObject)bookmarks.get(j)).getJSONArray("items").length();
                }

                int counter=0;
                for (int i = 0; i < bookmarks.length(); i++) {

                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    Log.v("devlog", "devlog: bookmark 2. #"+i);

                    // A bookmark without "id" is stored under key -1, so several such bookmarks
                    // overwrite one another in the map.
                    int id = -1;
                    if(((JSONObject)bookmarks.get(i)).has("id"))
                        id = ((JSONObject)bookmarks.get(i)).getInt("id");
                    // ts, c and t are required. A missing key throws JSONException, and the outer
                    // catch then closes the database and returns false.
                    int ts = ((JSONObject)bookmarks.get(i)).getInt("ts");
                    int color = ((JSONObject)bookmarks.get(i)).getInt("c");
                    String title = ((JSONObject)bookmarks.get(i)).getString("t");

                    //insert db
                    String sql = "INSERT INTO bookmarks(b_title,b_color,b_created_date) SELECT ?,?,? WHERE NOT EXISTS(SELECT 1 FROM bookmarks WHERE b_title = ? and b_color = ? and b_created_date=?);";

                    // Title, color and time are bound twice: once for the inserted values and once
                    // for the NOT EXISTS check.
                    db.execSQL(sql, new String[]{title,color+"",ts+"",title,color+"",ts+""});

                    int storedBookmarkId = -1;

                    Cursor cur = null;
                    try
                    {
                        // The row is looked up by the same three values rather than by insert id,
                        // because execSQL returns no id and the row may already have existed.
                        cur = db.rawQuery("SELECT * FROM bookmarks WHERE b_title=? AND b_color=? AND b_created_date=?", new String[]{title,color+"",ts+""});

                        if (cur.getCount() > 0) {
                            cur.moveToFirst();
                            storedBookmarkId = cur.getInt(
                                    cur.getColumnIndex("b_id"));
                        }
                    }
                    catch(RuntimeException ex)
                    {

                    }

                    finally {
                        if (cur != null && !cur.isClosed())
                            cur.close();
                    }

                    // maps the backup's bookmark id to the id stored in this database
                    bookmarkItems.put(id, storedBookmarkId);

                    // Items are attached only when the bookmark row was found; storedBookmarkId stays -1 if
                    // the lookup failed or threw.
                    if(storedBookmarkId > -1 && ((JSONObject)bookmarks.get(i)).has("items")) {

                        JSONArray items = ((JSONObject) bookmarks.get(i)).getJSONArray("items");

                        for (int j = 0; j < items.length(); j++) {
                            if (listener != null && listener.isCancelled())
                            {
                                break;
                            }

                            int thread = ((JSONObject) items.get(j)).getInt("id");
                            sql = "INSERT INTO bookmark_items(bi_b_id,bi_i_id) SELECT ?,? WHERE NOT EXISTS(SELECT 1 FROM bookmark_items WHERE bi_b_id=? and bi_i_id=?);";

                            // Bound as bookmark id and item id, each given twice, for the insert
                            // and for the duplicate check.
                            db.execSQL(sql, new String[]{storedBookmarkId+"",thread+"",storedBookmarkId+"",thread+""});

                            if (listener != null)
                                listener.onProgress(counter, length);

                            // counter runs across all bookmarks, so progress rises toward the
                            // total computed above.
                            counter++;
                        }
                    }
                }


            }

            if (json.has("items")) {

                JSONArray array = json.getJSONArray("items");

                int length = array.length();

                for (int j = 0; j < array.length(); j++) {

                    if (listener != null && listener.isCancelled())
                    {
                        break;
                    }

                    // All of these keys are required; a missing one makes the JSON getter throw,
                    // which ends the import through the outer catch.
                    int id = ((JSONObject)array.get(j)).getInt("id");
                    String title = ((JSONObject)array.get(j)).getString("title");
                    String searchTitle = ((JSONObject)array.get(j)).getString("searchTitle");
                    int lang = ((JSONObject)array.get(j)).getInt("lang");
                    String desc = ((JSONObject)array.get(j)).getString("description");

                    boolean fav = ((JSONObject)array.get(j)).getBoolean("favorite");
                    boolean note = ((JSONObject)array.get(j)).getBoolean("note");
                    String noteText = ((JSONObject)array.get(j)).getString("noteText");
                    int notePos = ((JSONObject)array.get(j)).getInt("notePosition");
                    boolean edit = ((JSONObject)array.get(j)).getBoolean("edit");
                    String editText = ((JSONObject)array.get(j)).getString("editText");
                    JSONArray history = ((JSONObject)array.get(j)).getJSONArray("history");
                    JSONArray bookmark = ((JSONObject)array.get(j)).getJSONArray("bookmark");


                    DictItem c = new DictItem();
                    c.title = title;
                    // Items are matched by title, not by the id in the backup, since ids may
                    // differ between databases.
                    c.id = getItemIdByTitle(c);

                    // title not found: add it as a user item
                    if(c.id == -1)
                    {
                        c.title = title;
                        c.lang = lang;
                        c.description = desc;
                        // insertUserItem writes the new id into c.id, so the favorite, note, edit,
                        // history and bookmark steps below use it.
                        insertUserItem(c);
                    }

                    if(fav)
                        toggleFavorite(c.id, false);

                    if(note)
                    {
                        Note n = new Note();
                        n.setBookId(c.id);
                        n.setText(noteText);
                        n.setType(notePos);

                        insertNote(n);
                    }

                    if(edit)
                    {
                        // A timestamp of -1 leaves e_updated_date unset, so the column takes
                        // whatever default the table defines.
                        saveEdit(c, editText, -1);
                    }

                    for (int k = 0; k < history.length(); k++) {

                        int his = history.getInt(k);

                        // History dates are inserted without a duplicate check.
                        insertHistory(c.id, his);
                    }

                    for (int k = 0; k < bookmark.length(); k++) {

                        int bm = bookmark.getInt(k);

                        // Bookmark references absent from the map, such as those from a backup
                        // without a "bookmark" section, are skipped.
                        if(bookmarkItems.containsKey(bm))
                        {
                            // The backup's bookmark id is replaced by the id that bookmark has in
                            // this database.
                            int id2 = bookmarkItems.get(bm);
                            addBookmarkItem(c.id,id2);
                        }
                    }

                    if (listener != null)
                        listener.onProgress(j, length);
                }
            }
        } catch (JSONException | SQLException ex) {
            ex.printStackTrace();
            // The helper's connection is closed after a failed import.
            db.close();
            return false;
        }

        // The connection is also closed after a completed import.
        db.close();
        return true;
    }

    /**
     * Reports import progress as current out of total. isCancelled is polled so the importer can
     * stop early.
     * Progress values are zero-based; cancellation is polled before each record.
     */
    public interface ProgressListener {
        void onProgress(int progress, int maximum);
        boolean isCancelled();
    }

    /**
     * Inserts a new edit row for item.id and returns true when insert gave a row id of 0 or more.
     */
    public boolean saveEdit(DictItem item, String desc, int ts) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("e_i_id", item.id);
        // The description is stored as UTF-8 bytes; readers fetch e_desc with getBlob.
        v.put("e_desc", desc.getBytes(Charset.forName("UTF-8")));
        // Only non-negative timestamps are written.
        if(ts > -1)
            v.put("e_updated_date", ts);

        long id=-1;
        try
        {
            id =  db.insert("edit", null, v);
        }
        catch(SQLiteConstraintException ex)
        {
            ex.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return id >= 0;
    }

    /**
     * Builds one JSON object with the arrays "bookmark", "favority", "note", "edit", "history" and
     * "items", plus the package name. A failing section is logged and left partial or empty, and
     * the export still goes on.
     */
    public JSONObject exportData(boolean includeMeta) {
        JSONArray favorites = new JSONArray();
        JSONArray notes = new JSONArray();
        JSONArray edits = new JSONArray();
        JSONArray history = new JSONArray();
        JSONArray bookmarks = new JSONArray();
        JSONArray addedItems = new JSONArray();
        // This local database shadows the helper's field. The sections are read one cursor at a
        // time, and each cursor is closed in its finally.
        SQLiteDatabase database = getReadableDatabase();

        // Rows whose item has ii_added = 1 are left out here because those items go whole into the
        // "items" array. The IS NULL arm is needed because NULL != 1 is not true in SQL, so rows
        // with a null flag would otherwise drop out.
        Cursor favoriteCursor = database.rawQuery("SELECT * FROM favorite INNER JOIN items_info ON ii_i_id=f_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
        Log.v("dbtrace", "dbtrace: exportData: 1");
        try {
            favoriteCursor.getCount();
            if (favoriteCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    // Each favorite becomes {id, ts}, with the item id and its creation time.
                    int id = favoriteCursor.getInt(favoriteCursor.getColumnIndex("f_i_id"));
                    int createdDate = favoriteCursor.getInt(favoriteCursor.getColumnIndex("f_created_date"));
                    object.put("id", id);
                    object.put("ts", createdDate);
                    favorites.put(object);
                } while (favoriteCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (favoriteCursor != null && !favoriteCursor.isClosed()) {
                favoriteCursor.close();
            }
        }

        // Same ii_added rule as the favorites query, so user-added items are not exported twice.
        Cursor historyCursor = database.rawQuery(" SELECT * FROM history INNER JOIN items_info ON ii_i_id=hi_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
        try {
            historyCursor.getCount();
            if (historyCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    // History entries use the same {id, ts} shape, one per row.
                    int id = historyCursor.getInt(historyCursor.getColumnIndex("hi_i_id"));
                    int createdDate = historyCursor.getInt(historyCursor.getColumnIndex("hi_created_date"));
                    object.put("id", id);
                    object.put("ts", createdDate);
                    history.put(object);
                } while (historyCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (historyCursor != null && !historyCursor.isClosed()) {
                historyCursor.close();
            }
        }

        // e_desc is stored as a blob and is turned back into a String with the platform default
        // charset.
        Cursor editCursor = database.rawQuery("SELECT * FROM edit INNER JOIN items_info ON ii_i_id=e_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
        try {
            editCursor.getCount();
            if (editCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    int id = editCursor.getInt(editCursor.getColumnIndex("e_i_id"));
                    String desc = new String(editCursor.getBlob(editCursor.getColumnIndex("e_desc")));
                    int updatedDate = editCursor.getInt(editCursor.getColumnIndex("e_updated_date"));
                    // Edits become {id, desc, ts}.
                    object.put("id", id);
                    object.put("desc", desc);
                    object.put("ts", updatedDate);
                    edits.put(object);
                } while (editCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (editCursor != null && !editCursor.isClosed()) {
                editCursor.close();
            }
        }

        // Notes carry their position as "pos" next to the text.
        Cursor noteCursor = database.rawQuery("SELECT * FROM note INNER JOIN items_info ON ii_i_id=n_i_id WHERE ii_added!=1 OR ii_added IS NULL;", null);
        try {
            noteCursor.getCount();
            if (noteCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    int id = noteCursor.getInt(noteCursor.getColumnIndex("n_i_id"));
                    String noteText = noteCursor.getString(noteCursor.getColumnIndex("n_note"));
                    int position = noteCursor.getInt(noteCursor.getColumnIndex("n_position"));
                    object.put("id", id);
                    object.put("note", noteText);
                    object.put("pos", position);
                    notes.put(object);
                } while (noteCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (noteCursor != null && !noteCursor.isClosed()) {
                noteCursor.close();
            }
        }

        // Items added by the user are exported whole, with their notes, edits, history and bookmarks
        Cursor itemCursor = database.rawQuery("SELECT * FROM items_info LEFT JOIN (SELECT h.hi_i_id, GROUP_CONCAT(h.hi_created_date) hs FROM history h GROUP BY h.hi_i_id) ON hi_i_id = ii_i_id LEFT JOIN (SELECT b.bi_i_id, GROUP_CONCAT(b.bi_b_id) bm FROM bookmark_items b GROUP BY b.bi_i_id) ON bi_i_id = ii_i_id LEFT JOIN items ON i_id = ii_i_id LEFT JOIN note ON  n_i_id = ii_i_id LEFT JOIN edit ON  e_i_id = ii_i_id LEFT JOIN search_items ON  search_i_id = ii_i_id WHERE ii_added = 1", null);
        // Each grouped join gives one comma list per item: hs holds the history dates and bm the
        // bookmark ids, e.g. 1700000000,1700086400.
        try {
            itemCursor.getCount();
            if (itemCursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    int id = itemCursor.getInt(itemCursor.getColumnIndex("ii_i_id"));
                    String title = itemCursor.getString(itemCursor.getColumnIndex("ii_i_title"));
                    // searchTitle is read from the i_title column of the joined search_items row.
                    String searchTitle = itemCursor.getString(itemCursor.getColumnIndex("i_title"));
                    int lang = itemCursor.getInt(itemCursor.getColumnIndex("ii_lang"));
                    // i_body is turned into a String with the platform default charset.
                    String description = new String(itemCursor.getBlob(itemCursor.getColumnIndex("i_body")));
                    boolean favorite = !itemCursor.isNull(itemCursor.getColumnIndex("ii_fav"))
                            && itemCursor.getInt(itemCursor.getColumnIndex("ii_fav")) == 1;
                    boolean note = !itemCursor.isNull(itemCursor.getColumnIndex("ii_note"))
                            && itemCursor.getInt(itemCursor.getColumnIndex("ii_note")) == 1;
                    // Note, edit, history and bookmark columns come from LEFT JOINs and are null
                    // when the item has none, so they fall back to empty strings.
                    String noteText = !itemCursor.isNull(itemCursor.getColumnIndex("n_note"))
                            ? itemCursor.getString(itemCursor.getColumnIndex("n_note")) : "";
                    int notePosition = itemCursor.getInt(itemCursor.getColumnIndex("n_position"));
                    boolean edit = !itemCursor.isNull(itemCursor.getColumnIndex("ii_edited"))
                            && itemCursor.getInt(itemCursor.getColumnIndex("ii_edited")) == 1;
                    String editText;
                    if (!itemCursor.isNull(itemCursor.getColumnIndex("e_desc"))) {
                        editText = new String(itemCursor.getBlob(itemCursor.getColumnIndex("e_desc")));
                    } else {
                        editText = "";
                    }
                    String historyDates = !itemCursor.isNull(itemCursor.getColumnIndex("hs"))
                            ? itemCursor.getString(itemCursor.getColumnIndex("hs")) : "";
                    String bookmarkIds = "";
                    if (!itemCursor.isNull(itemCursor.getColumnIndex("bm"))) {
                        bookmarkIds = itemCursor.getString(itemCursor.getColumnIndex("bm"));
                    }
                    object.put("id", id);
                    object.put("title", title);
                    object.put("searchTitle", searchTitle);
                    object.put("lang", lang);
                    object.put("description", description);
                    object.put("favorite", favorite);
                    object.put("note", note);
                    object.put("noteText", noteText);
                    object.put("notePosition", notePosition);
                    object.put("edit", edit);
                    object.put("editText", editText);
                    JSONArray historyArray = new JSONArray();
                    // The empty check keeps a lone empty string from going to parseInt. A value
                    // that still fails to parse is reported and skipped, so the rest of the array
                    // is kept.
                    if (!historyDates.isEmpty()) {
                        // Example: hs 10,20 becomes [10, 20].
                        for (String value : historyDates.split(",")) {
                            try {
                                historyArray.put(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    JSONArray bookmarkArray = new JSONArray();
                    if (!bookmarkIds.isEmpty()) {
                        for (String value : bookmarkIds.split(",")) {
                            try {
                                bookmarkArray.put(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    object.put("history", historyArray);
                    object.put("bookmark", bookmarkArray);
                    addedItems.put(object);
                } while (itemCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (itemCursor != null && !itemCursor.isClosed()) {
                itemCursor.close();
            }
        }

        // Bookmark groups are read with their item ids, and each group becomes {id, t, c, ts,
        // items:[{id}]}.
        List list = getBookmarksWithItems(true);
        Log.v("dbtrace", "dbtrace: bookmarks size: " + list.size());
        try {
            for (BookmarkGroup group : (List<BookmarkGroup>) list) {
                group.itemIds.size();
            }
            for (BookmarkGroup group : (List<BookmarkGroup>) list) {
                JSONObject object = new JSONObject();
                // Each group becomes {id, t, c, ts, items}, the keys importBackup reads back.
                object.put("id", group.bookmarkId);
                object.put("t", group.title);
                object.put("c", group.color);
                object.put("ts", group.createdDate);
                JSONArray items = new JSONArray();
                for (Integer itemId : (List<Integer>) group.itemIds) {
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("id", itemId.intValue());
                    items.put(itemObject);
                }
                object.put("items", items);
                bookmarks.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object = new JSONObject();
        try {
            object.put("bookmark", bookmarks);
            object.put("favority", favorites);
            object.put("note", notes);
            object.put("edit", edits);
            object.put("history", history);
            object.put("items", addedItems);
            // The package name is written in every export.
            object.put("name", context.getPackageName());
            // Only with includeMeta does the export carry a millisecond timestamp and the app
            // version.
            if (includeMeta) {
                object.put("timestamp", System.currentTimeMillis());
                object.put("version", AppUtils.getAppVersion(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * A lang of 0 means the item is in the source language, otherwise the target language.
     * Sound-alike matching runs only for English. When it finds fewer than two items, related
     * items are used instead.
     */
    public List getSimilarItems(int itemId) {
        DictItem word = getItemDetails(itemId, false, false);
        List list;
        // The code of the item's language decides: only en tries sound-alike matching first.
        if ((word.lang == 0 ? AppUtils.getFirstLanguageCode(context) : AppUtils.getSecondLanguageCode(context)).equals("en")) {
            list = findSoundAlikeItems(word);
            if (list.size() < 2) {
                list = findSimilarItems(word);
            }
        } else {
            list = findSimilarItems(word);
        }
        return list;
    }

    // Single-word entries with the same first letter whose normalized title matches the given word's
    public List findSoundAlikeItems(DictItem word) {
        String title = word.title;
        TextNormalizer normalizer = new TextNormalizer();
        // The key is the normalized form of the whole title.
        String key = normalizer.normalize(word.title);
        if (title != null && !title.trim().equals("") && title.length() != 1) {
            List list = new ArrayList<>();
            // SQL narrows the candidates to other single-word titles with the same first
            // character. The exact match is then done in Java on normalized forms. word.id and
            // word.lang are appended as numbers, and only the prefix goes through a bound
            // parameter.
            String sql = new StringBuilder().append("SELECT * FROM items_info WHERE ii_i_id != ").append(word.id)
                    .append("  AND ").append("ii_i_title").append(" NOT LIKE '% %' AND ").append("ii_i_title")
                    .append(" LIKE ? ")
                    .append(AppUtils.isTwoLanguageSupported(context) ? " AND ii_lang = " + word.lang : " ").toString();
            Logger.debug("sql: " + sql);
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor;
            try {
                // The bound prefix is the first character plus %, e.g. s% for a title starting
                // with s.
                cursor = database.rawQuery(sql, new String[]{word.title.charAt(0) + "%"});
            } catch (RuntimeException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // The flag tells handleMissingTable whether the failure was a missing table; "no such
                // table:" is exactly 14 characters. An empty list is returned either way.
                handleMissingTable(e.getMessage().substring(0, 14).equals("no such table:"));
                return list;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                        String itemTitle = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                        // Candidates are normalized with normalizeCandidate while the key uses
                        // normalize, so the two sides may be treated differently.
                        if (normalizer.normalizeCandidate(itemTitle).equals(key)) {
                            // Matches carry only id and title. The two other constructor fields
                            // are set to 0.
                            list.add(new DictItem(id, itemTitle, 0, 0));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (RuntimeException e) {
                // the matches found so far are returned
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return list;
        }
        return new ArrayList<>();
    }
}
