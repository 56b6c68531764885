/*
 * Shows a full-screen donation and subscription dialog backed by Google Play Billing. Creating the
 * dialog inflates the layout, routes clicks to this fragment and connects a BillingClient. Once
 * setup finishes, a background coroutine loads product details into productDetailsMap, fills the
 * price and trial labels, then queries owned purchases, acknowledges new ones and restyles the
 * rows and cards. Clicks start a purchase flow from the cached details or, for an owned
 * subscription, open the subscription management page. Results come back through
 * onPurchasesUpdated, and details must be loaded before purchases are acknowledged or bought.
 */
package app.donate

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import app.binding.DonateBinding
import logging.Logger

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment is its own purchase listener, connection listener and click listener, so every
 * billing callback and every tap on the dialog arrives in a method of this class.
 */
class DonateDialog : DialogFragment(), PurchasesUpdatedListener, BillingClientStateListener, View.OnClickListener {
    /**
     * Set in onCreateDialog and null before that. Every UI update goes through a safe call, so
     * updates that run while it is null change nothing.
     */
    private var binding: DonateBinding? = null
    /**
     * These product ids serve as query ids, as keys into productDetailsMap and as the values
     * compared against each purchase's first product when deciding what is owned.
     */
    val donateSmallSku = "donate_small"
    val donateMediumSku = "donate_medium"
    val donateLargeSku = "donate_large"
    val donateXlSku = "donate_xl"
    val donateXxlSku = "donate_xxl"
    val removeAdsSku = "remove_ads"
    val subStandardSku = "sub_standard"
    val subProSku = "sub_pro"

    /**
     * Created in startBillingConnection. Every billing call uses a safe call on it, so queries and
     * flows made before creation return null and are skipped.
     */
    private var billingClient: BillingClient? = null
    /**
     * Filled by querySkuDetails and keyed by product id. The price helpers, buyBySku, the
     * subscription confirms and acknowledgeIfNeeded all read it, and a lookup for a product that
     * has not loaded yet makes them do nothing or return empty or null.
     */
    private val productDetailsMap: MutableMap<String, ProductDetails> = mutableMapOf()
    /**
     * Holds only purchases in the PURCHASED state. It is cleared and refilled by queryPurchases
     * and added to by processPurchases from IO coroutines, and updateUiState and the confirm
     * methods read it on the main thread.
     */
    private val purchases = mutableSetOf<Purchase>()

    /**
     * These six one-time products are queried together in one INAPP product-details request.
     */
    private val inAppProducts: List<QueryProductDetailsParams.Product> = listOf(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(donateSmallSku)
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(donateMediumSku)
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(donateLargeSku)
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(donateXlSku)
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(donateXxlSku)
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(removeAdsSku)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
    )

    /**
     * These three subscription ids are queried in a separate SUBS request, because each query
     * holds one product type here.
     */
    private val subsProducts: List<QueryProductDetailsParams.Product> = listOf(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId("test_sub")
            .setProductType(BillingClient.ProductType.SUBS)
            .build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(subStandardSku)
            .setProductType(BillingClient.ProductType.SUBS)
            .build(),
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(subProSku)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
    )

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.warn("DICTAMPSUB")
    }

    /**
     * Acknowledges one purchase through the suspending billing extension. If billingClient is null
     * the result is null and nothing happens. A non-OK code is only logged, while an OK code
     * switches to the main thread before calling showExitDialog, since it touches UI.
     */
    private suspend fun acknowledgePurchase(purchaseToken: String) {
        Logger.debug("acknowledge: $purchaseToken")
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

        val result = billingClient?.acknowledgePurchase(acknowledgePurchaseParams)

        result?.let {
            Logger.debug("acknowledgePurchase: ${it.responseCode}")
            if (it.responseCode != BillingClient.BillingResponseCode.OK) {
                Logger.debug("BillingClient: Failed to acknowledge purchase $it")
            } else {
                // a new purchase applies after a restart: offer it
                withContext(Dispatchers.Main) { showExitDialog() }
            }
        }
    }

    private suspend fun acknowledgeIfNeeded(purchase: Purchase) {
        Logger.debug("acknowledgePurchase...")

        // Skips acknowledgement when the details of the purchase's first product have not been
        // loaded. For that reason product details must be queried before purchases are processed,
        // which onBillingSetupFinished does in that order. Purchases that are already acknowledged
        // are left alone.
        if (productDetailsMap[purchase.products[0]] == null) {
            Logger.debug("BillingClient: Could not find SkuDetails to acknowledge purchase")
            return
        }
        if (!purchase.isAcknowledged) {
            acknowledgePurchase(purchase.purchaseToken)
        }
    }

    private fun dismissDialog() {
        this.dismiss()
    }

    /**
     * Reuses the existing client rather than building a new one. The outcome arrives later in
     * onBillingSetupFinished or onBillingServiceDisconnected.
     */
    private fun connectBilling() {
        Logger.debug("connectToBillingService: isReady:%s", billingClient?.isReady)
        billingClient?.startConnection(this)
    }

    /**
     * Does nothing when the product's details are not cached yet, for example when a row is tapped
     * before the details query has finished.
     */
    private fun buyBySku(sku: String) {
        productDetailsMap[sku]?.let { productDetails ->
            launchPurchaseFlow(productDetails)
        }
    }

    /**
     * Chooses the offer whose first pricing phase has the highest price, treating an offer with no
     * phases as 0. With a free-trial offer (first phase 0) and a base offer (first phase 4990000
     * micros), the base offer wins. Returns null when details or offers are missing, and then
     * refreshPriceLabels leaves that label unchanged.
     */
    private suspend fun getPriceAndPeriod(sku: String): Pair<String?, String>? {
        val productDetails = productDetailsMap[sku] ?: return null
        
        // Get the best (highest priced) offer
        val bestOffer = productDetails.subscriptionOfferDetails?.maxByOrNull { offer ->
            // Compared by the price of the first pricing phase
            offer.pricingPhases.pricingPhaseList.firstOrNull()?.priceAmountMicros ?: 0L
        } ?: return null
        
        // Both values come from that offer's first phase. The period falls back to "P1M" when no
        // phase exists, and the price may be null, which the label then shows as text.
        val priceFormatted = bestOffer.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
        val billingPeriod = bestOffer.pricingPhases?.pricingPhaseList?.firstOrNull()?.billingPeriod ?: "P1M"
        val billingPeriodReadable = toReadablePeriod(billingPeriod)
        
        return Pair(priceFormatted, billingPeriodReadable)
    }

    /**
     * Finds the first offer whose first phase costs 0 micros, meaning a free phase, and returns
     * that phase's period in readable form. Null means no such offer exists, which hides the trial
     * texts.
     */
    private suspend fun getBillingPeriodForSku(sku: String): String? {
        val productDetails = productDetailsMap[sku] ?: return null
        val offer = productDetails.subscriptionOfferDetails?.firstOrNull { offerDetail ->
            offerDetail.pricingPhases.pricingPhaseList.firstOrNull()?.priceAmountMicros == 0L
        } ?: return null
        
        val billingPeriod = offer.pricingPhases?.pricingPhaseList?.firstOrNull()?.billingPeriod ?: "P1M"
        return toReadablePeriod(billingPeriod)
    }

    // Turns an ISO 8601 period such as "P1M" into readable text
    private fun toReadablePeriod(bp: String): String {
        // Reads the unit from the third character and the count from the second. For "P1M" the
        // unit is 'M' and the count is '1', giving "1" followed by the month string. For "P3D" the
        // result is "3" followed by the days string. Week and year units ignore the count.
        val offerPeriodPre = bp[2]
        val offerPeriodNum = bp[1]
        // Without an attached context no string resources can be read, so an empty string is
        // returned.
        val ctx = this.context ?: return ""
        return when (offerPeriodPre) {
            'D' -> if (offerPeriodNum == '1') " $offerPeriodNum ${ctx.getString(R.string.day)}" else "$offerPeriodNum ${ctx.getString(
                R.string.days
            )}"

            'M' -> if (offerPeriodNum == '1') "$offerPeriodNum ${ctx.getString(R.string.month)}" else "$offerPeriodNum ${ctx.getString(
                R.string.months
            )}"

            'W' -> "${ctx.getString(R.string.week)}"
            'Y' -> "${ctx.getString(R.string.year)}"
            else -> "${ctx.getString(R.string.month)}"
        }
    }

    /**
     * An empty string comes back for products that are not loaded or that have no one-time offer,
     * which clears the price label.
     */
    private suspend fun getOneTimePrice(sku: String): String {
        return productDetailsMap[sku]?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
    }


    /**
     * Scans every phase of every offer and keeps the token of the offer that holds the single
     * cheapest phase. With offers A [0, 4990000] and B [4990000], A is chosen because of its 0
     * phase. A null or empty list returns an empty token.
     */
    private fun getLeastPricedOfferToken(list: List<ProductDetails.SubscriptionOfferDetails>?): String {
        var tag = ""
        // get the lowest priced offer
        var leastPricedOfferToken = Long.MAX_VALUE

        for (offerDetails in list.orEmpty()) {
            for (price in offerDetails.pricingPhases.pricingPhaseList) {
                // The comparison is strict, so on equal prices the offer seen first keeps the tag.
                if (price.priceAmountMicros < leastPricedOfferToken) {
                    leastPricedOfferToken = price.priceAmountMicros
                    tag = offerDetails.offerToken
                }
            }
        }

        return tag // the lowest priced offer
    }

    /**
     * Builds a view intent for the Play Store subscription page, filled with the product id and
     * this app's package name. If no activity can open it, the stack trace is printed and the
     * dialog stays as it is.
     */
    private fun openSubscriptionManagement(sku: String) {
        try {
            val url = "https://play.google.com/store/account/subscriptions?sku=$sku&package=${requireContext().packageName}"
            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(myIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun onLearnMoreClicked() {
    }

    /**
     * Pending and other non-PURCHASED states are skipped, so they neither appear as owned nor get
     * acknowledged. Each owned purchase is acknowledged one after another within the calling
     * coroutine.
     */
    private suspend fun processPurchases(purchasesSet: Set<Purchase>) {
        for (purchase in purchasesSet) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                purchases.add(purchase)
                Logger.debug("processPurchases 1: $purchase")
                Logger.debug("processPurchases 2: ${purchase.products}")
                acknowledgeIfNeeded(purchase)
            }
        }
    }


    /**
     * Subscriptions need an offer token. The cheapest offer is picked, which prefers an offer with
     * a free phase over a paid one. Without offers the token is empty. A failed launch is only
     * logged, and the user sees nothing.
     */
    private fun launchSubscriptionFlow(productDetails: ProductDetails) {
        val offerDetails = productDetails.subscriptionOfferDetails
        Logger.debug("offer size: ${offerDetails?.size}")

        val offerToken: String = if (offerDetails != null) {
            getLeastPricedOfferToken(offerDetails)
        } else {
            ""
        }

        val productParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                .setOfferToken(offerToken).build()
        )

        val payload = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParamsList)
            .build()

        val billingResult = billingClient?.launchBillingFlow(requireActivity(), payload)
        if (billingResult != null && billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingClient", "Failed to launch billing flow $billingResult")
        }
    }

    /**
     * One-time products are launched without an offer token. The result of the purchase arrives
     * later through onPurchasesUpdated, not from this call.
     */
    private fun launchPurchaseFlow(productDetails: ProductDetails) {
        val productParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        val payload = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productParamsList)
            .build()

        val billingResult = billingClient?.launchBillingFlow(requireActivity(), payload)
        if (billingResult != null && billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingClient", "Failed to launch billing flow $billingResult")
        }
    }

    /**
     * Rebuilds the owned set from both product types. A purchase that no longer appears in either
     * result therefore drops out of purchases.
     */
    private suspend fun queryPurchases() {
        val purchasesSet = HashSet<Purchase>()
        // Clearing happens before the suspending queries, so while they run the UI and the confirm
        // methods see no owned purchases.
        purchases.clear()

        // Suspend version for subscriptions
        val subsResult = billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )

        // Suspend version for in-app purchases
        val inAppResult = billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        subsResult?.let {
            purchasesSet.addAll(it.purchasesList)
        }

        inAppResult?.let {
            purchasesSet.addAll(it.purchasesList)
        }

        Logger.debug("queryPurchases: ${purchasesSet.size}")
        // processPurchases runs first so that purchases is refilled, and only then does
        // updateUiState launch a main-thread job that reads it.
        processPurchases(purchasesSet)
        updateUiState()
    }

    /**
     * Caches details for the listed products. A null client or a non-OK response returns without
     * touching the map, so earlier entries remain.
     */
    private suspend fun querySkuDetails(skuList: List<QueryProductDetailsParams.Product>) {
        Logger.debug("querySkuDetailsAsync calling....")

        val queryProductDetailsParams: QueryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build()

        val productDetailsResult = billingClient?.queryProductDetails(queryProductDetailsParams) ?: return

        if (productDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (productDetails in productDetailsResult.productDetailsList.orEmpty()) {
                productDetails.subscriptionOfferDetails?.forEach { offer ->
                }

                Logger.debug(
                    "querySkuDetailsAsync: " + productDetails.productId + " : " + productDetails.title + " : " + productDetails.name,
                )
                // A later query for the same product id replaces the stored details, and ids that
                // Play did not return stay absent from the map.
                productDetailsMap[productDetails.productId] = productDetails
            }
        }
    }

    /**
     * When STANDARD is already owned, asks whether to open subscription management, and only OK
     * opens it. Otherwise the subscription flow starts. Without a context no dialog is shown.
     */
    private fun showStandardConfirm() {
        val purchase = purchases.find { it.products[0] == subStandardSku }
        if (purchase != null) {
            context?.let { ctx ->
                val dialog = MaterialAlertDialogBuilder(ctx)
                dialog.setMessage(getString(R.string.manage_subscription, "STANDARD"))
                dialog.setNegativeButton(android.R.string.cancel, null)
                dialog.setPositiveButton(android.R.string.ok) { _, _ ->
                    openSubscriptionManagement(subStandardSku)
                }
                dialog.create().show()
            }

        } else {
            // When the subscription details have not loaded, the tap does nothing.
            val productDetails = productDetailsMap[subStandardSku] ?: return
            launchSubscriptionFlow(productDetails)
        }
    }

    /**
     * Mirrors showStandardConfirm for the PRO subscription id.
     */
    private fun showProConfirm() {
        val purchase = purchases.find { it.products[0] == subProSku }
        if (purchase != null) {
            context?.let { ctx ->
                val dialog = MaterialAlertDialogBuilder(ctx)
                dialog.setMessage(getString(R.string.manage_subscription, "PRO"))
                dialog.setNegativeButton(android.R.string.cancel, null)
                dialog.setPositiveButton(android.R.string.ok) { _, _ ->
                    openSubscriptionManagement(subProSku)
                }
                dialog.create().show()
            }
        } else {
            val productDetails = productDetailsMap[subProSku] ?: return
            launchSubscriptionFlow(productDetails)
        }
    }

    /**
     * Registers this fragment as the purchase listener and enables pending purchases, then
     * connects. It is called from onCreateDialog, so each created dialog builds its own client.
     */
    private fun startBillingConnection() {
        Logger.debug("startBillingServiceConnection")

        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(this)
            .enablePendingPurchases()
            .build()

        connectBilling()
    }

    /**
     * Runs entirely on the main thread because it writes views, even when called from an IO
     * coroutine. The helpers it calls only read the cached details.
     */
    private suspend fun refreshPriceLabels() {
        withContext(Dispatchers.Main) {
            // Missing details give an empty string here, which clears these one-time price labels.
            binding?.donateSmallPrice?.text = getOneTimePrice(donateSmallSku)
            binding?.donateMediumPrice?.text = getOneTimePrice(donateMediumSku)
            binding?.donateLargePrice?.text = getOneTimePrice(donateLargeSku)
            binding?.donateXlPrice?.text = getOneTimePrice(donateXlSku)
            binding?.donateXxlPrice?.text = getOneTimePrice(donateXxlSku)
            binding?.removeAdsPrice?.text = getOneTimePrice(removeAdsSku)

            val standardPricePeriod = getPriceAndPeriod(subStandardSku)
            val proPricePeriod = getPriceAndPeriod(subProSku)
            
            // Labels read "price/period", for example a formatted price followed by "/" and "1"
            // plus the month string. A null pair leaves the label as it was.
            standardPricePeriod?.let {
                binding?.standardPrice?.text = "${it.first}/${it.second}"
            }
            proPricePeriod?.let {
                binding?.proPrice?.text = "${it.first}/${it.second}"
            }
            
            // Update trial period text views
            try {
                // The trial text gets the free period, the price and the billing period as format
                // arguments, and the after-trial text gets the price and period. Html.fromHtml
                // renders markup contained in the string resources. Any exception in this block is
                // caught, so a failure here still lets the PRO block run.
                val standardBillingPeriod = getBillingPeriodForSku(subStandardSku)
                
                if (standardBillingPeriod != null) {
                    binding?.standardTrialText?.text = Html.fromHtml(
                        getString(R.string.trial_description, standardBillingPeriod, standardPricePeriod?.first, standardPricePeriod?.second)
                    )
                    binding?.standardAfterTrialText?.text = Html.fromHtml(
                        getString(R.string.price_after_trial, standardPricePeriod?.first, standardPricePeriod?.second)
                    )
                    binding?.standardTrialText?.visibility = View.VISIBLE
                    binding?.standardAfterTrialText?.visibility = View.VISIBLE
                } else {
                    binding?.standardTrialText?.visibility = View.GONE
                    binding?.standardAfterTrialText?.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Ignored
            }

            // Same as the STANDARD block but for PRO, with its own catch so that each
            // subscription's texts are handled on their own.
            try {
                val proBillingPeriod = getBillingPeriodForSku(subProSku)
                
                if (proBillingPeriod != null) {
                    binding?.proTrialText?.text = Html.fromHtml(
                        getString(R.string.trial_description, proBillingPeriod, proPricePeriod?.first, proPricePeriod?.second)
                    )
                    binding?.proAfterTrialText?.text = Html.fromHtml(
                        getString(R.string.price_after_trial, proPricePeriod?.first, proPricePeriod?.second)
                    )
                    binding?.proTrialText?.visibility = View.VISIBLE
                    binding?.proAfterTrialText?.visibility = View.VISIBLE
                } else {
                    binding?.proTrialText?.visibility = View.GONE
                    binding?.proAfterTrialText?.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Ignored
            }

        }
    }

    /**
     * Launches on the main thread and returns the Job without waiting. Callers keep going while
     * the views are updated.
     */
    private fun updateUiState(): Job {
        return CoroutineScope(Dispatchers.Main).launch {
            Logger.debug("Update state")

            // Clear highlights first
            binding?.standardCard?.setBackgroundColor(Color.TRANSPARENT)
            binding?.proCard?.setBackgroundColor(Color.TRANSPARENT)

            // Becomes true when an active subscription is found and a context is attached. It
            // hides the donor label and triggers the strike-through block further down.
            var disableMode = false
            val proPurchase = purchases.find { it.products[0] == subProSku }

            // Check subscription states first
            if (proPurchase != null) {
                context?.let { ctx ->
                    binding?.proCard?.setBackgroundColor(
                        ContextCompat.getColor(ctx, R.color.subscription_active)
                    )

                    binding?.proOfferGroup?.visibility = View.GONE
                    binding?.proActiveLabel?.visibility = View.VISIBLE
                    binding?.proManageButton?.visibility = View.VISIBLE

                    disableMode = true
                }
            }

            val standardPurchase = purchases.find { it.products[0] == subStandardSku }
            if (standardPurchase != null) {
                context?.let { ctx ->
                    binding?.standardCard?.setBackgroundColor(
                        ContextCompat.getColor(ctx, R.color.subscription_active)
                    )

                    binding?.standardOfferGroup?.visibility = View.GONE
                    binding?.standardActiveLabel?.visibility = View.VISIBLE
                    binding?.standardManageButton?.visibility = View.VISIBLE

                    disableMode = true
                }
            }

            // Any owned one-time product counts as a donation, including the remove-ads product.
            val donationPurchase = purchases.find {
                it.products[0] == donateSmallSku ||
                    it.products[0] == donateMediumSku ||
                    it.products[0] == donateLargeSku ||
                    it.products[0] == donateXlSku ||
                    it.products[0] == donateXxlSku ||
                    it.products[0] == removeAdsSku
            }

            // Shown for donors only when no subscription is active
            if (donationPurchase != null) {
                binding?.donatedLabel?.visibility = if (!disableMode) View.VISIBLE else View.GONE
            }

            // Becomes true when any one-time product is owned. Each owned product dims its row to
            // 30% opacity, strikes through its texts, shows its purchased label and hides its
            // price.
            var blu = false

            if (purchases.any { it.products[0] == donateSmallSku }) {
                blu = true
                binding?.donateSmallRow?.alpha = .3f
                binding?.donateSmallTitle?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateSmallDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateSmallPurchased?.visibility = View.VISIBLE
                binding?.donateSmallPrice?.visibility = View.GONE
            }
            
            if (purchases.any { it.products[0] == donateMediumSku }) {
                blu = true
                binding?.donateMediumRow?.alpha = .3f
                binding?.donateMediumTitle?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateMediumDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateMediumPurchased?.visibility = View.VISIBLE
                binding?.donateMediumPrice?.visibility = View.GONE
            }
            
            if (purchases.any { it.products[0] == donateLargeSku }) {
                blu = true
                binding?.donateLargeRow?.alpha = .3f
                binding?.donateLargeTitle?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateLargeDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateLargePurchased?.visibility = View.VISIBLE
                binding?.donateLargePrice?.visibility = View.GONE
            }
            
            if (purchases.any { it.products[0] == donateXlSku }) {
                blu = true
                binding?.donateXlRow?.alpha = .3f
                binding?.donateXlTitle?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateXlDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateXlPurchased?.visibility = View.VISIBLE
                binding?.donateXlPrice?.visibility = View.GONE
            }
            
            if (purchases.any { it.products[0] == donateXxlSku }) {
                blu = true
                binding?.donateXxlRow?.alpha = .3f
                binding?.donateXxlTitle?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateXxlDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateXxlPurchased?.visibility = View.VISIBLE
                binding?.donateXxlPrice?.visibility = View.GONE
            }
            
            if (purchases.any { it.products[0] == removeAdsSku }) {
                blu = true
                binding?.removeAdsRow?.alpha = .3f
                binding?.removeAdsTitle?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.removeAdsPurchased?.visibility = View.VISIBLE
                binding?.removeAdsPrice?.visibility = View.GONE
            }
            
            // When anything is owned or subscribed, every donation description and the remove-ads
            // title are struck through, including rows that have not been bought. These styles are
            // only added, never removed, in this method.
            if (blu || disableMode) {
                binding?.donateSmallDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateMediumDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateLargeDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateXlDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.donateXxlDescription?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                binding?.removeAdsTitle?.apply {
                    paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
            }
            

            for (p in purchases) {
                Logger.debug(p.products.toString())
            }
        }
    }

    /**
     * Reconnects the same client right away whenever the connection to the billing service drops.
     */
    override fun onBillingServiceDisconnected() {
        connectBilling()
    }

    /**
     * Entry point once billing is connected. After this, details and purchases are loaded in a
     * fixed order.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Logger.debug("onBillingSetupFinished: ${billingResult.responseCode} - ${billingResult.debugMessage}")

        // A failed setup only shows its debug message. The queries below still run, and with no
        // connection they return no data.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            context?.let { Toast.makeText(it, billingResult.debugMessage, Toast.LENGTH_LONG).show() }
        }

        // Order matters here. Details are loaded first because refreshPriceLabels reads them and
        // acknowledgeIfNeeded skips purchases whose details are missing. The purchase query comes
        // last.
        CoroutineScope(Dispatchers.IO).launch {
            // Call suspend functions here
            querySkuDetails(inAppProducts)
            querySkuDetails(subsProducts)
            refreshPriceLabels()
            queryPurchases()
        }
    }

    /**
     * Handles the result of a billing flow. OK with a list processes those purchases and refreshes
     * state and labels. ITEM_ALREADY_OWNED re-queries everything. Response codes not listed, such
     * as a cancelled flow, are ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.let {
                    CoroutineScope(Dispatchers.IO).launch {
                        processPurchases(it.toSet())
                        updateUiState()
                        CoroutineScope(Dispatchers.Main).launch {
                            refreshPriceLabels()
                        }
                    }
                }
            }
            // The owned item may be missing from the local set, so the full purchase query
            // restores it and redraws the UI.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                CoroutineScope(Dispatchers.IO).launch {
                    queryPurchases()
                }
            }
            -1 -> {
                // Reconnect
                connectBilling()
            }
        }
    }

    /**
     * Builds the dialog by hand instead of using a builder. It has no title bar, fills the screen
     * and closes on a touch outside it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DonateBinding.inflate(requireActivity().layoutInflater)
        binding?.proManageButton?.setOnClickListener(this)
        binding?.standardManageButton?.setOnClickListener(this)
        binding?.learnMoreButton?.setOnClickListener(this)
        binding?.closeButton?.setOnClickListener(this)
        binding?.donateSmallRow?.setOnClickListener(this)
        binding?.donateMediumRow?.setOnClickListener(this)
        binding?.donateLargeRow?.setOnClickListener(this)
        binding?.donateXlRow?.setOnClickListener(this)
        binding?.donateXxlRow?.setOnClickListener(this)
        binding?.removeAdsRow?.setOnClickListener(this)

        val d = Dialog(this.requireContext())
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Binding was assigned just above, so the non-null assertion holds at this point.
        d.setContentView(binding?.root!!)
        d.setCanceledOnTouchOutside(true)
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Billing starts only after the views exist, so the later label and state updates have a
        // binding to write to.
        startBillingConnection()

        return d
    }


    /**
     * Dispatches taps by view id. A null view or an id not listed here does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.subscribe_pro -> showProConfirm()
            R.id.subscribe_standard -> showStandardConfirm()
            R.id.learn_more -> onLearnMoreClicked()
            R.id.close -> dismissDialog()
            R.id.donate_small -> buyBySku(donateSmallSku)
            R.id.donate_medium -> buyBySku(donateMediumSku)
            R.id.donate_large -> buyBySku(donateLargeSku)
            R.id.donate_xl -> buyBySku(donateXlSku)
            R.id.donate_xxl -> buyBySku(donateXxlSku)
            R.id.remove_ads -> buyBySku(removeAdsSku)
        }
    }
}
