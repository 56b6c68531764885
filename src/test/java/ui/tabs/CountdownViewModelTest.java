/*
 * Robolectric tests of CountdownViewModel move the main looper's clock with idleFor and read the
 * values of getRemaining and getFinished. One test checks that a second start is ignored while a
 * countdown runs and that the finished flag flips at the end. The other checks that start works
 * again after finishing and after cancel.
 */
package ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The word game's countdown to the next puzzle. */
@RunWith(RobolectricTestRunner.class)
public class CountdownViewModelTest {

    @Test
    public void countsDownOnceAndFinishes() {
        CountdownViewModel model = new CountdownViewModel();
        model.start(5000);
        model.start(60000); // ignored while the first countdown runs

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        long left = model.getRemaining().getValue();
        // After 2500 of 5000 ms, exactly 2500 ms remain. The range (2000, 3000] leaves room for
        // the model's tick granularity.
        assertTrue("remaining " + left, left > 2000 && left <= 3000);
        assertFalse(model.getFinished().getValue());

        // 2.5 s + 4 s = 6.5 s, past 5 s. Had start(60000) replaced the first countdown, this would
        // still be unfinished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(model.getFinished().getValue());
    }

    @Test
    public void startsAgainAfterFinishingOrCancel() {
        CountdownViewModel model = new CountdownViewModel();
        model.start(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(model.getFinished().getValue());

        model.start(10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After 1 s of 10 s, about 9000 ms remain, so the finished countdown did not block a new
        // start.
        assertTrue(model.getRemaining().getValue() > 8000);

        model.cancel();
        model.start(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // (r + 999) / 1000 rounds up to whole seconds, so any r in (1000, 2000] gives 2. For
        // example, 3000 - 1500 = 1500 gives 2. This proves that cancel let start(3000) replace the
        // 10 s countdown.
        assertEquals(2, (model.getRemaining().getValue() + 999) / 1000);
    }
}
