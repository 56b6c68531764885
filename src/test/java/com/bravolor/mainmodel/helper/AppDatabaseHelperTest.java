package com.bravolor.mainmodel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.history.MainScreen.idOf;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dictionary.CategoryInfo;
import app.dictionary.DictItem;
import app.history.MainScreen;

/** The shipped dictionary: first-start copy, update, and the rules the pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {

    /** Records how the preparation ended, as SplashProgressFragment sees it. */
    static class Progress implements AppDatabaseHelper.ProgressCallback {
        boolean done;
        int failure = -1;

        @Override public void onProgressUpdate(long percent, long current) { }
        @Override public void onChunkReady(long current, int percenChunk) { }
        @Override public void onCompleted() { done = true; }
        @Override public void onCancelled() { done = true; }
        @Override public void onMessage(String message) { }
        @Override public void onFailure(int errorCode) { failure = errorCode; done = true; }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppDatabaseHelper.instance = null;
        AppDatabaseHelper.updateInProgress = false;
        AppUtils.clearCache();
    }

    /** The preparation under test, as the splash starts it: it must end without a failure. */
    private AppDatabaseHelper open() throws InterruptedException {
        Progress progress = new Progress();
        AppDatabaseHelper helper = AppDatabaseHelper.getInstance(context, progress);
        for (int i = 0; i < 1200 && !progress.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("preparation finished", progress.done);
        assertEquals(-1, progress.failure);
        return helper;
    }

    @Test
    public void firstStartCopiesTheDictionaryAndFindsEntriesByTitlePrefix() throws Exception {
        AppDatabaseHelper helper = open();

        assertTrue(context.getDatabasePath(AppDatabaseHelper.DICTIONARY_NAME).exists());
        List<String> titles = new ArrayList<>();
        for (Object row : helper.searchItems("ca", 0, CategoryInfo.getInstance(), false)) {
            if (((DictItem) row).type == DictItem.TYPE_NONE)
                titles.add(((DictItem) row).title);
        }
        assertTrue(titles.toString(), titles.contains("cat"));
        assertFalse(titles.toString(), titles.contains("bed"));
    }

    @Test
    public void updateToANewDictionaryKeepsTheFavorites() throws Exception {
        AppDatabaseHelper helper = open();
        int cat = idOf("cat");
        helper.toggleFavorite(cat, false);
        helper.close();
        // the device holds the previous version of the dictionary
        File file = context.getDatabasePath(AppDatabaseHelper.DICTIONARY_NAME);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(1);
        old.close();

        AppDatabaseHelper.instance = null;
        helper = open();

        assertTrue(helper.getFavoriteItemIds(0, 0).contains(cat));
        assertEquals(2, helper.getReadableDatabase().getVersion());
    }
}
