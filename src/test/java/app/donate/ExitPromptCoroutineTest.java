/*
 * Sets a small-donation purchase before opening the donate dialog, then confirms the prompt that
 * follows. It checks that the started intent targets MainActivity with both new-task and
 * clear-task flags, so the old task is replaced. tearDown clears the purchase.
 */
package app.donate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.bravolor.mainmodel.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.history.MainScreen;

/** The restart prompt of the donate dialog (showExitDialog) after a purchase is acknowledged: OK starts the main screen afresh. */
@RunWith(RobolectricTestRunner.class)
public class ExitPromptCoroutineTest {

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
    }

    @Test
    public void aNewPurchaseAsksForARestartThatStartsTheMainScreenAfresh() throws Exception {
        MainActivity activity = MainScreen.start();
        BillingClient.setTestPurchase("donate_small", BillingClient.ProductType.INAPP);
        DonateDialogTest.openDonate(activity);
        // The latest AlertDialog here is the restart prompt, and OK is pressed on it.
        MainScreen.confirm();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
