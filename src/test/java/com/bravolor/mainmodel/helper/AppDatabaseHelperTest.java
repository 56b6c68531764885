/*
 * Tests the shipped dictionary database. MainScreen.prepare copies it to the app's database path
 * on first start and returns the helper. A title-prefix search finds only entries that start with
 * the prefix. When the stored file reports an older version, a second prepare updates it while
 * keeping the favourites.
 */
package com.bravolor.mainmodel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.history.MainScreen.idOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartCopiesTheDictionaryAndFindsEntriesByTitlePrefix() throws Exception {
        AppDatabaseHelper helper = MainScreen.prepare();

        assertTrue(context.getDatabasePath(AppDatabaseHelper.DICTIONARY_NAME).exists());
        List<String> titles = new ArrayList<>();
        // Only rows of TYPE_NONE are kept as titles, so rows of other types in the result are
        // ignored. Prefix "ca" must match "cat" but not "bed".
        for (Object row : helper.searchItems("ca", 0, CategoryInfo.getInstance(), false)) {
            if (((DictItem) row).type == DictItem.TYPE_NONE)
                titles.add(((DictItem) row).title);
        }
        assertTrue(titles.toString(), titles.contains("cat"));
        assertFalse(titles.toString(), titles.contains("bed"));
    }

    @Test
    public void updateToANewDictionaryKeepsTheFavorites() throws Exception {
        AppDatabaseHelper helper = MainScreen.prepare();
        int cat = idOf("cat");
        // The helper is closed after the toggle so that the file can be opened directly and its
        // version rewritten.
        helper.toggleFavorite(cat, false);
        helper.close();
        // the device holds the previous version of the dictionary
        File file = context.getDatabasePath(AppDatabaseHelper.DICTIONARY_NAME);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Version 1 makes the file look like the previous dictionary, so the next prepare runs the
        // update path.
        old.setVersion(1);
        old.close();

        helper = MainScreen.prepare();

        // After the update, "cat" is still a favourite and the stored version is 2.
        assertTrue(helper.getFavoriteItemIds(0, 0).contains(cat));
        assertEquals(2, helper.getReadableDatabase().getVersion());
    }
}
