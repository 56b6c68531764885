/*
 * Tests the Compact app type, where the splash routes to the one-entry reader. launchReader
 * prepares the dictionary, caches Compact as the app type, builds the splash and waits for the
 * screen it starts; that order lets the splash see the type before it routes. Each test builds a
 * reader from that intent and taps its buttons, idling the main looper after each tap. It then
 * checks the entry shown, the favourite walk, sharing and the rate dialog.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.history.MainScreen;
import app.resources.IdRes;
import app.resources.StringIds;

/** The Compact app type: the splash opens the one-entry reader (SinglePageActivity). */
@RunWith(RobolectricTestRunner.class)
public class SinglePageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Selects the Compact type the way AppUtils.getAppType caches it ("app_type"). */
    private static void useCompactType() throws Exception {
        // This must run after prepare and before the splash is built, since the splash reads the
        // cached type when it chooses the next screen.
        MainScreen.cache("app_type", AppUtils.AppType.Compact);
    }

    /** The launch as the app does it: the splash, then the screen it opens (the reader). */
    private Intent launchReader() throws Exception {
        MainScreen.prepare();
        useCompactType();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // nextScreen waits for the splash to start its next activity. The assertion makes sure the
        // reader really is the next screen and not the main screen.
        Intent next = MainScreen.nextScreen(splash);
        assertEquals(SinglePageActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private SinglePageActivity start() throws Exception {
        SinglePageActivity reader = Robolectric.buildActivity(SinglePageActivity.class, launchReader()).setup().get();
        MainScreen.settle();
        return reader;
    }

    private static String shownTitle(SinglePageActivity reader) {
        TextView title = reader.findViewById(IdRes.reviewPageTitle);
        // With no entry shown, the title view is absent, and the test fails here with a message
        // rather than with a NullPointerException.
        assertNotNull("an entry is shown", title);
        return title.getText().toString();
    }

    private static void tap(SinglePageActivity reader, int id) {
        reader.findViewById(id).performClick();
        // Only the main looper is idled, not settled, so a tap runs just the work posted on the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void compactStartShowsAnEntryOfTheShippedDatabase() throws Exception {
        SinglePageActivity reader = start();
        String title = shownTitle(reader);
        assertEquals(MainScreen.idOf(title), reader.getCurrentPageId());
        TextView body = reader.findViewById(IdRes.reviewPageBody);
        assertFalse(body.getText().toString().trim().isEmpty());
    }

    /**
     * The count - 1 taps on next show count titles, and all of them must be distinct. With count
     * 5, seen holds indices 0 to 4, and previous must then show seen[3].
     */
    @Test
    public void nextShowsEveryEntryOnceAndPreviousGoesBack() throws Exception {
        SinglePageActivity reader = start();
        int count = reader.pageStore.getItemCount();
        List<String> seen = new ArrayList<>();
        seen.add(shownTitle(reader));
        for (int i = 1; i < count; i++) {
            tap(reader, IdRes.nextButtonId);
            seen.add(shownTitle(reader));
        }
        assertEquals(seen.toString(), count, new HashSet<>(seen).size());

        tap(reader, IdRes.previousButtonId);
        assertEquals(seen.get(count - 2), shownTitle(reader));
    }

    @Test
    public void likeMakesAFavouriteTheWalkShowsNewestFirstAndAWrongAnswerDropsIt() throws Exception {
        SinglePageActivity reader = start();
        int first = reader.getCurrentPageId();
        // Before any like, the favourites button leaves walk mode off and the entry unchanged.
        tap(reader, IdRes.favoriteButtonId);              // no favourites yet: the walk stays off
        assertFalse(reader.favoriteMode);
        assertEquals(first, reader.getCurrentPageId());
        tap(reader, IdRes.likeButtonId);
        assertTrue(reader.pageStore.getFavoriteItemIds(0, 0).contains(first));
        // A known answer on the card moves to another entry. That entry is the second favourite
        // once it is liked.
        tap(reader, IdRes.flashcardKnownButton);          // the card answered: the next entry
        int second = reader.getCurrentPageId();
        assertTrue(second != first);
        tap(reader, IdRes.likeButtonId);
        tap(reader, IdRes.flashcardKnownButton);

        // The walk starts at the newest favourite, second. An unknown answer drops second from the
        // walk and shows first. The next tap finds no further favourite and turns walk mode off.
        tap(reader, IdRes.favoriteButtonId);
        assertEquals(second, MainScreen.idOf(shownTitle(reader)));
        // a wrong answer on the card drops the entry from the walk: the older favourite follows,
        // and after it the walk ends
        tap(reader, IdRes.likeButtonId);
        tap(reader, IdRes.flashcardUnknownButton);
        assertEquals(first, MainScreen.idOf(shownTitle(reader)));
        tap(reader, IdRes.nextButtonId);
        assertFalse(reader.favoriteMode);
    }

    /**
     * The same two favourites are used here, but a known answer inside the walk moves from second
     * to the older first instead of dropping it.
     */
    @Test
    public void aRightAnswerInTheFavouriteWalkMovesOnToTheOlderFavourite() throws Exception {
        SinglePageActivity reader = start();
        int first = reader.getCurrentPageId();
        tap(reader, IdRes.likeButtonId);
        tap(reader, IdRes.flashcardKnownButton);
        int second = reader.getCurrentPageId();
        tap(reader, IdRes.likeButtonId);
        tap(reader, IdRes.flashcardKnownButton);

        tap(reader, IdRes.favoriteButtonId);
        assertEquals(second, MainScreen.idOf(shownTitle(reader)));
        tap(reader, IdRes.likeButtonId);
        tap(reader, IdRes.flashcardKnownButton);
        assertEquals(first, MainScreen.idOf(shownTitle(reader)));
    }

    @Test
    public void shareSendsTheEntrysTextWithTheAppLink() throws Exception {
        SinglePageActivity reader = start();
        String title = shownTitle(reader);
        String body = ((TextView) reader.findViewById(IdRes.reviewPageBody)).getText().toString().trim();
        tap(reader, IdRes.shareButtonId);

        Intent started = shadowOf(reader).getNextStartedActivity();
        // The share may come wrapped in a chooser. In that case the ACTION_SEND intent is the
        // chooser's EXTRA_INTENT.
        Intent send = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(title));
        // Only the body's first line is matched, and the text must end with the store link that
        // carries the package name.
        assertTrue(text, text.contains(body.split("\n")[0]));
        assertTrue(text, text.endsWith("details?id=" + context.getPackageName()));
    }

    @Test
    public void rateDialogShowsOnTheFifthLaunch() throws Exception {
        // launchReader builds only the splash, so the five readers counted are the ones built
        // below: the four in the loop show no rate dialog, and the fifth does.
        Intent launch = launchReader();
        for (int i = 1; i < 5; i++) {
            Robolectric.buildActivity(SinglePageActivity.class, launch).setup();
            assertNull("no rate dialog on launch " + i, rateDialog());
        }
        Robolectric.buildActivity(SinglePageActivity.class, launch).setup();
        assertNotNull("rate dialog on launch 5", rateDialog());
    }

    private Dialog rateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts as the rate dialog only if it is showing and its message equals
        // rate_dialog_message, so other dialogs such as the exit prompt never match.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && context.getString(StringIds.rate_dialog_message).equals(message.getText().toString())
                ? dialog : null;
    }
}
