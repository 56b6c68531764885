/*
 * Stand-in for Google Play Billing (com.android.billingclient, not served by the registries here).
 * It answers unpaid: setup succeeds, each product asked for is listed with a price (see
 * ProductDetails), no purchase is owned, and a purchase flow ends with USER_CANCELED. Only a test
 * may set a purchase, with setTestPurchase; it is then owned (and acknowledged on request).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * Only these codes exist here; the library also defines FEATURE_NOT_SUPPORTED (-2) and
     * NETWORK_ERROR (12).
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** product id -> product type of the purchases a test has set. */
    private static final Map<String, Purchase> testPurchases = new LinkedHashMap<>();
    private static final Map<String, String> testPurchaseTypes = new LinkedHashMap<>();

    /** Test hook: marks the product as bought (state PURCHASED, not yet acknowledged). */
    public static synchronized void setTestPurchase(String productId, String productType) {
        testPurchases.put(productId, new Purchase(productId, "test-token-" + productId));
        testPurchaseTypes.put(productId, productType);
    }

    /** Test hook: forgets every purchase set by setTestPurchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
        testPurchaseTypes.clear();
    }

    /** The product of the last purchase flow launched (null before any). */
    private static volatile String launchedProduct;

    /** Test hook: the product id the last launchBillingFlow was asked to buy. */
    public static String getLaunchedProduct() {
        return launchedProduct;
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /** Finishes setup with OK on the main thread. */
    public void startConnection(BillingClientStateListener stateListener) {
        // ready turns true at once and never turns back; the library's connection can fail or be
        // lost.
        ready = true;
        new Handler(Looper.getMainLooper()).post(() ->
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /** No purchase can be made here: the flow is reported as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedProduct = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "purchases are not available");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result, null));
        }
        // The caller always gets OK, while the listener, if any, later receives USER_CANCELED with
        // a null list.
        return new BillingResult(BillingResponseCode.OK, "");
    }

    BillingResult acknowledge(AcknowledgePurchaseParams params) {
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases.values()) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    return new BillingResult(BillingResponseCode.OK, "");
                }
            }
        }
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no such purchase");
    }

    List<ProductDetails> productDetails(QueryProductDetailsParams params) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            // Every product asked for is listed, whether or not it exists; the library answers
            // only for products set up in Play.
            list.add(new ProductDetails(product.productId, product.productType));
        }
        return list;
    }

    List<Purchase> purchases(QueryPurchasesParams params) {
        synchronized (BillingClient.class) {
            List<Purchase> list = new ArrayList<>();
            for (Map.Entry<String, Purchase> entry : testPurchases.entrySet()) {
                if (entry.getKey() != null && params.productType != null
                        && params.productType.equals(testPurchaseTypes.get(entry.getKey()))) {
                    list.add(entry.getValue());
                }
            }
            return Collections.unmodifiableList(list);
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Has no effect here; the library's build requires this call.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
