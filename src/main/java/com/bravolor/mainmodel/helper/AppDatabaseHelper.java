package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bravolor.mainmodel.MainActivity.ExitListener;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dictionary.Word;
import resources.IntegerResources;
import resources.StringResources;
import logging.Logger;
import sql.Queries;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    String noteItemsQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s  WHERE ii_i_id IS NOT NULL  ORDER BY %s %s  LIMIT %s, %s";
    public static int ACTION_INIT = 1;
    public static int ACTION_UPDATE = 2;
    public static int ACTION_RESTORE = 3;
    static String dataDirPath;
    private static AsyncTask updateTask;
    public static AppDatabaseHelper instance;
    public static boolean updateInProgress;
    private static String DATABASE_FILE_NAME = "database.db";
    public static String DICTIONARY_NAME = "dictionary66";
    public static String defaultDatabaseName = "dictionary66";
    private static int dbVersion = -1;
    public ProgressCallback listener;
    public ExitListener callback;
    private SQLiteDatabase database;
    private Context context;
    private int currentVersion;
    private int newVersion;
    private boolean busy;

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

    private File getDatabaseFile(String databaseName) {
        return context.getDatabasePath(databaseName);
    }

    private boolean hasRow(int itemId, int pageNumber) {
        boolean result = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(Queries.rowExists, new String[]{pageNumber + "", itemId + ""});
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

    private boolean isNumeric(String string) {
        try {
            int i = Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int compareByScore(Word basedWord, Word currentWord, Word targetWord) {
        double scoreCurrentWord = Helper.getSimilarity(currentWord.title, basedWord.title);
        double scoreTargetWord = Helper.getSimilarity(targetWord.title, basedWord.title);
        return Double.compare(scoreTargetWord, scoreCurrentWord);
    }

    private void logDebug(String message) {
        Log.v("database", "database: " + message);
    }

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

    private void forceUpdate() {
        startUpdateTask(true);
    }

    private String getDictionaryDatabaseName() {
        return DICTIONARY_NAME;
    }

    public AppDatabaseHelper(Context context, ProgressCallback progressCallback) {
        super(context, DICTIONARY_NAME, null, dbVersion);
        this.context = context;

        listener = progressCallback;
        busy = false;
        this.dataDirPath = context.getApplicationInfo().dataDir + "/databases/";

        logDebug("init database file");

        openOrCreate();
    }

    private void onPrepare() {
    }



    private void startUpdateTask(boolean forceUpdate) {
        updateTask = new AsyncTask<Boolean, Long, Integer>() {
            boolean replaceExisting;
            String tempPath;
            long totalSize;
            long lastPercent;

            @Override
            protected Integer doInBackground(Boolean... booleanArray) {
                replaceExisting = booleanArray[0];

                tempPath = replaceExisting
                        ? dataDirPath + databaseNameOf(AppDatabaseHelper.this) + ".new"
                        : dataDirPath + databaseNameOf(AppDatabaseHelper.this);
                if (replaceExisting) {
                    listener.onMessage(
                            contextOf(AppDatabaseHelper.this).getResources().getString(StringResources.updatingDatabaseMessage)
                    );
                    // remove what an earlier copy may have left behind
                    try {
                        {
                            databaseFileOf(AppDatabaseHelper.this, tempPath).delete();
                            if (databaseFileOf(AppDatabaseHelper.this, tempPath + "-journal").exists()) {
                                databaseFileOf(AppDatabaseHelper.this, tempPath + "-journal").delete();
                            }
                        }
                    } catch (Exception exe) {
                        FirebaseCrashlytics.getInstance().recordException(exe);
                        exe.printStackTrace();
                    }
                }
                try {
                    InputStream databaseInputStream =
                            contextOf(AppDatabaseHelper.this).getAssets().open(getAssetDatabaseName());
                    FileOutputStream databaseOutputStream =
                            new FileOutputStream(tempPath);

                    byte[] buffer = new byte[1024];
                    int length;
                    long currentLength = 0;

                    while ((length = databaseInputStream.read(buffer)) > 0) {
                        {
                            databaseOutputStream.write(buffer, 0, length);
                            currentLength += length;
                        }
                        publishProgress(currentLength);
                    }
                    databaseOutputStream.flush();
                    databaseOutputStream.close();
                    databaseInputStream.close();
                } catch (Exception exe) {
                    exe.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(exe);
                    return -1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result != 0) {
                    try {
                        {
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
                        updateInProgress = false;
                        listener.onFailure(result);
                    } else {
                        Toast.makeText(contextOf(AppDatabaseHelper.this), StringResources.databaseErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else {
                    File newFile = databaseFileOf(AppDatabaseHelper.this, dataDirPath + databaseNameOf(AppDatabaseHelper.this) + ".new");
                    if (newFile.exists()) {
                        SQLiteDatabase db = null;
                        try {
                            db = AppDatabaseHelper.this.getWritableDatabase();
                            db.execSQL("ATTACH DATABASE ? as AttachedDB",
                                    new String[]{
                                            databaseFileOf(AppDatabaseHelper.this, dataDirPath + databaseNameOf(AppDatabaseHelper.this) + ".new").getPath()
                                    });
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        if (db != null) {
                            // map user data to the item ids of the new database
                            try {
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
                                exe.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(exe);
                            }
                        }
                        try {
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

                        db.execSQL("DETACH AttachedDB");
                        db.close();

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
                        try {
                            AppDatabaseHelper.this.getWritableDatabase().close();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    if (listener != null) {
                        listener.onCancelled();
                    }
                    updateInProgress = false;
                }
                notifyClosed(AppDatabaseHelper.this);
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                super.onProgressUpdate(progress);
                if (listener != null) {
                    long percent = progress[0] * 100 / totalSize;
                    if (percent > lastPercent) {
                        listener.onProgressUpdate(percent, progress[0]);
                        lastPercent = percent;
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (listener != null) {
                    totalSize = Long.parseLong(contextOf(AppDatabaseHelper.this).getResources().getString(StringResources.databaseSize));
                    listener.onChunkReady(totalSize, 100);
                    listener.onMessage(contextOf(AppDatabaseHelper.this).getResources().getString(StringResources.preparingDatabaseMessage));
                    lastPercent = 0;
                    updateInProgress = true;
                }
            }
        }.execute(forceUpdate);
    }

    private void handleMissingTable(boolean deleteDatabase) {
        if (deleteDatabase) {
            context.deleteDatabase(dataDirPath + getDictionaryDatabaseName());
        }
        if (this.callback != null) this.callback.onLaunch();
    }

    public static void selectDatabaseForActiveUnit(Context context) {
        instance = null;


        AppUtils.DictionaryMode type = AppUtils.getAppType(context);
        if (type == AppUtils.DictionaryMode.Single) {
            AppUnit unit = DictionaryConfiguration.getActiveAppUnit(context);
            DICTIONARY_NAME = unit != null ? unit.getUid() + ".db" : "";
        } else if (type == AppUtils.DictionaryMode.Separated) {
            DICTIONARY_NAME = defaultDatabaseName;
        } else {
            DICTIONARY_NAME = defaultDatabaseName;
        }
    }

    private void openOrCreate() {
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
            startUpdateTask(false);
        } else if (isDatabaseCorrupt()) {
            context.deleteDatabase(dataDirPath + getDictionaryDatabaseName());
            database = context.openOrCreateDatabase(getDictionaryDatabaseName(), Context.MODE_PRIVATE, null);
            database.close();
            startUpdateTask(false);
        } else {
            database = getWritableDatabase();
            database.close();

            if (!busy && !updateInProgress && listener != null) listener.onCompleted();
        }
    }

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


    public interface ProgressCallback {

        void onProgressUpdate(long percent, long current);

        void onChunkReady(long current, int percenChunk);

        void onCompleted();

        void onCancelled();

        void onMessage(String message);

        void onFailure(int errorCode);
    }

    private int nextItemId() {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = Queries.maxItemId;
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

    public boolean insertUserItem(Word uiw) {
        SQLiteDatabase db = getWritableDatabase();
        int id = nextItemId();
        uiw.id = id;
        uiw.bodyBytes = uiw.body.getBytes();
        String removeAccentTitle = Helper.normalizeText(uiw.title, context);
        String alterTitle = Helper.buildSearchQuery(context, removeAccentTitle);
        ContentValues contentValue = new ContentValues();
        contentValue.put("iu_i_id", id);
        contentValue.put("iu_lang", uiw.lang);
        contentValue.put("iu_title", uiw.title);
        contentValue.put("iu_s_title", alterTitle);
        contentValue.put("iu_body", uiw.bodyBytes);
        long res = db.insert("items_from_user", null, contentValue);
        return res >= 0;
    }

    public List findSimilarItems(Word basedWord) {
        String query = basedWord.title;
        if (query == null || query.trim().equals("") || query.length() == 1) {
            return new ArrayList<Word>();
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
        String selectQuery = "SELECT * "
                + " FROM items_info WHERE "
                + " " + "ii_i_title" + " LIKE ?"
                + " AND " + "ii_i_title" + " NOT LIKE '% %'"
                + " AND " + "ii_i_id" + " != " + basedWord.id + " "
                + (AppUtils.isTwoLanguageSupported(context) ? " AND " + "ii_lang" + " = " + basedWord.lang : " ")
                + " LIMIT 0, 400";
        Logger.debug("select query: " + selectQuery);
        List<Word> words = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, new String[]{firstChar + "%"});
        } catch (RuntimeException exp) {
            exp.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exp);

            handleMissingTable(exp.getMessage().substring(0, 14).equals("no such table:"));
            return new ArrayList<>();
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    int i_id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    String i_title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    Word newWord = new Word(i_id, i_title, 0, 0);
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
        Collections.sort(words, (o1, o2) -> compareByScore(basedWord, o1, o2));
        if (words.size() > 0) {
            return words.subList(0, Math.min(4, words.size()));
        }
        return new ArrayList<>();
    }

    public static synchronized AppDatabaseHelper getInstanceForName(Context context, String refDatabase) {
        DICTIONARY_NAME = refDatabase == null || refDatabase.isEmpty() ? defaultDatabaseName : refDatabase;

        if (dbVersion < 0 && context != null && context.getResources() != null)
            dbVersion = context.getResources().getInteger(IntegerResources.databaseVersion);
        return new AppDatabaseHelper(context, null);
    }

    public long insertHistory(int itemId, int histime) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("hi_i_id", itemId);
        contentValues.put("hi_created_date", histime);
        long result = db.insert("history", null, contentValues);
        return result;
    }
}
