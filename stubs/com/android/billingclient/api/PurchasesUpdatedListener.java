/*
 * Stand-in for Google Play Billing (com.android.billingclient, not served by the registries here):
 * the app is always unpaid. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
