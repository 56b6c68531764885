/*
 * Drives the donate dialog opened from the navigation drawer's donate item. openDonate, which the
 * exit-prompt test also uses, waits for the prices and returns the dialog window's view. One test
 * checks the listed prices, then sets a purchase with BillingClient.setTestPurchase and reopens
 * the dialog; the small donation should then show its purchased marker and the donated label. The
 * other test checks that each subscribe button launches its own product. tearDown clears test
 * purchases so none carries into the next test.
 */
package app.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.bravolor.mainmodel.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.history.MainScreen;
import app.resources.IdRes;

/** The donate dialog from the drawer, on the billing stand-in (unpaid unless a test sets a purchase). */
@RunWith(RobolectricTestRunner.class)
public class DonateDialogTest {

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
    }

    /** Opens the dialog from the drawer and waits for its prices; returns its view. */
    static View openDonate(MainActivity activity) throws InterruptedException {
        NavigationView drawer = activity.findViewById(IdRes.navigation_view);
        drawer.getMenu().performIdentifierAction(IdRes.nav_donate, 0);
        // The menu action shows the dialog through a fragment transaction, which commits on the
        // main looper. The looper is settled before the dialog is looked up by tag.
        MainScreen.settle();
        DonateDialog dialog = MainScreen.shown(activity, "donate");
        View view = dialog.getDialog().getWindow().getDecorView();
        TextView price = view.findViewById(IdRes.pro_price);
        // An empty pro price means product details have not arrived, so this waits up to 100
        // settles for it. The extra settle afterwards lets the other rows and the purchase state
        // catch up.
        for (int i = 0; i < 100 && price.getText().length() == 0; i++) MainScreen.settle();
        MainScreen.settle();
        return view;
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void listsTheProductsUnpaidAndMarksATestSetPurchaseOwned() throws Exception {
        MainActivity activity = MainScreen.start();
        View view = openDonate(activity);
        assertEquals("US$1.99", ((TextView) view.findViewById(IdRes.donate_small_price)).getText().toString());
        assertTrue(((TextView) view.findViewById(IdRes.standard_price)).getText().toString().startsWith("US$2.99/"));
        assertEquals(View.GONE, visibility(view, IdRes.donate_small_purchased));
        assertEquals(View.GONE, visibility(view, IdRes.donated_label));
        // Closing and reopening makes the dialog load its state again, this time with the purchase
        // that the next step sets.
        view.findViewById(IdRes.close).performClick();
        MainScreen.settle();

        BillingClient.setTestPurchase("donate_small", BillingClient.ProductType.INAPP);
        view = openDonate(activity);
        assertEquals(View.VISIBLE, visibility(view, IdRes.donate_small_purchased));
        assertEquals(View.GONE, visibility(view, IdRes.donate_small_price));
        assertEquals(View.VISIBLE, visibility(view, IdRes.donated_label));
    }

    @Test
    public void standardAndProButtonsEachLaunchTheirOwnSubscription() throws Exception {
        View view = openDonate(MainScreen.start());
        view.findViewById(IdRes.subscribe_standard).performClick();
        // The launched product is read right after each click, so each button is checked on its
        // own.
        assertEquals("sub_standard", BillingClient.getLaunchedProduct());
        view.findViewById(IdRes.subscribe_pro).performClick();
        assertEquals("sub_pro", BillingClient.getLaunchedProduct());
    }
}
