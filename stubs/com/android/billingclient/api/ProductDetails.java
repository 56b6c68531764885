/*
 * Stand-in for Google Play Billing (com.android.billingclient, not served by the registries here):
 * the app is always unpaid. See BillingClient for what it answers.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * A product the stand-in lists: one-time products cost US$1.99, subscriptions US$2.99 a month
 * with no trial.
 */
public class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Title and name both give the product id; Play Billing gives the titles set in Play Console.
     */
    public String getTitle() {
        return productId;
    }

    public String getName() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // A single offer whose token is the product id plus "_offer", with one fixed phase; real
        // offers and tokens come from Play.
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId + "_offer")) : null;
    }

    public static class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return "US$1.99";
        }

        public long getPriceAmountMicros() {
            return 1_990_000L;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public static class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public static class PricingPhase {
        public long getPriceAmountMicros() {
            return 2_990_000L;
        }

        public String getFormattedPrice() {
            return "US$2.99";
        }

        public String getBillingPeriod() {
            return "P1M";
        }
    }
}
