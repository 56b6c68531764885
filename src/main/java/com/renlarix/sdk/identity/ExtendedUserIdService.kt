/*
 * Keeps the identity providers that supply extended user IDs, sets them up once on init and fans
 * SDK events out to them. Initialization builds the providers, applies any direct user ID values
 * saved earlier and registers for app foreground/background changes. It then delivers an SDK_INIT
 * signal at once. Later state-change signals are pooled and passed to every provider by one
 * debounced task on a shared handler. Provider ID changes go out to
 * RenlaRixTargetingData.userIdListener.
 */
package com.renlarix.sdk.identity

import android.os.Handler
import com.renlarix.sdk.AppLifecycleHelper
import com.renlarix.sdk.RenlaRixTargetingData
import com.renlarix.sdk.Utils
import com.renlarix.sdk.identity.impl.FabrickProvider
import com.renlarix.sdk.identity.impl.LiveRampIdProvider
import com.renlarix.sdk.service.RenlaRixService
import kotlin.reflect.KClass

internal object ExtendedUserIdService : RenlaRixService() {
    val handler: Handler = Utils.getHandler()
    private val providers = mutableListOf<ExtendedUserIdProvider>()
    private var initialized = false

    // Direct user ID values that were set before the service was initialized,
    // keyed by the class of the provider they belong to.
    private val awaitingDirectUserIdsMap = mutableMapOf<KClass<*>, String>()

    // IdentifierUpdateSignal values collected until the debounced task passes them to the providers.
    private val awaitingUpdateSignals = mutableSetOf<IdentifierUpdateSignal>()

    private val sdkStateChangedDebouceTask = Runnable {
        callSdkStateChangedOnProviders()
    }

    private fun applyAwaitingDirectUserIdValues() {
        providers.forEach { provider ->
            val directUserIdValue = awaitingDirectUserIdsMap.get(
                provider::class
            )
            // A null here means no value was saved for this exact class, so the provider keeps its
            // own value.
            if (directUserIdValue != null) {
                provider.setDirectUserIdValue(directUserIdValue)
            }
        }
    }

    internal fun callSdkStateChangedOnProviders() {
        providers.forEach { provider ->
            provider.handleSdkStateChanged(
                signals = awaitingUpdateSignals
            )
        }
        // Cleared after the loop so signals that arrive later start a new batch.
        awaitingUpdateSignals.clear()
    }

    @JvmStatic
    fun getIdsAsHttpParams() = providers.toHttpParams()

    private fun getProviderByClass(
        clazz: KClass<*>
    ): ExtendedUserIdProvider? {
        // Returns the first provider that is an instance of the class, subclasses included, or
        // null if none matches.
        return providers.find { clazz.isInstance(it) }
    }

    private val activityLifecycleObserver = object : AppLifecycleHelper.ActivityLifecycleObserver() {
        override fun onApplicationInBackground() {
            // Only providers that implement ApplicationLifecycle get these callbacks; the others
            // are skipped.
            providers.forEach { ext ->
                if (ext is ApplicationLifecycle) {
                    ext.onApplicationInBackground()
                }
            }
        }

        override fun onApplicationInForeground() {
            providers.forEach { ext ->
                if (ext is ApplicationLifecycle) {
                    ext.onApplicationInForeground()
                }
            }
        }
    }

    @JvmStatic
    fun handleSdkStateChanged(
        signal: IdentifierUpdateSignal,
    ) {
        handleSdkStateChanged(signals = setOf(signal))
    }

    @JvmStatic
    @JvmOverloads
    fun handleSdkStateChanged(
        signals: Set<IdentifierUpdateSignal>,
        debounce: Boolean = true
    ) {
        // Cancelling the pending run first means only the newest post survives. For example, three
        // calls 40 ms apart lead to one provider call about 100 ms after the last call, carrying
        // all of their signals together.
        handler.removeCallbacks(sdkStateChangedDebouceTask)

        awaitingUpdateSignals.addAll(signals)

        if (debounce) {
            handler.postDelayed(
                sdkStateChangedDebouceTask,
                200 / 2
            )
        } else {
            // Runs at once on the calling thread. Since the pending task was just removed, signals
            // from earlier debounced calls are delivered in this same run.
            sdkStateChangedDebouceTask.run()
        }
    }

    private fun onProviderIdentifierUpdated(provider: ExtendedUserIdProvider) =
        RenlaRixTargetingData.userIdListener?.onChanged(
            provider.userIdValueOrNull,
            provider.providerType,
            provider.mode == ExtendedUserIdProviderMode.MANAGED,
        )

    fun <T : ExtendedUserIdProvider> getUserIdValueOrNull(
        providerClass: KClass<*>
    ): String? {
        return getProviderByClass(providerClass)?.userIdValueOrNull
    }

    override fun initServiceImpl(completeAction: (Any, Boolean) -> Unit) {
        if (initialized) {
            // A repeated init reports success again and leaves the providers as they are.
            completeAction(this, true)
            return
        }
        initialized = true

        val context = AppLifecycleHelper.getGlobalContext()

        // Each provider reports identifier changes through onProviderIdentifierUpdated,
        // which forwards them to the ExtendedUidListener if one is set.
        val liveRampIdProvider = LiveRampIdProvider(
            context,
            this::onProviderIdentifierUpdated,
            "YOUR_LIVERAMP_APP_ID"
        )
        providers.add(liveRampIdProvider)


        val fabrickProvider = FabrickProvider(
            context,
            this::onProviderIdentifierUpdated,
            "YOUR_FABRICK_API_KEY"
        )
        providers.add(fabrickProvider)
        // This has to run after both providers are added, or the saved values would have nowhere
        // to go.
        applyAwaitingDirectUserIdValues()

        AppLifecycleHelper.addActivityLifecycleObserver(activityLifecycleObserver)
        // Sent without the debounce so providers see SDK_INIT before completeAction returns, after
        // the direct values have been applied.
        handleSdkStateChanged(signals = setOf(IdentifierUpdateSignal.SDK_INIT), debounce = false)
        completeAction(this, true)
    }

    override fun resetImpl() {
        // Once initialized is false, the next initServiceImpl builds a new provider list.
        initialized = false
        providers.clear()
        awaitingDirectUserIdsMap.clear()
        awaitingUpdateSignals.clear()
    }

    fun <T : ExtendedUserIdProvider> setDirectUserIdValue(
        value: String,
        providerClass: KClass<*>
    ): Unit? {
        // The result is null when the service is initialized but no provider matches the class,
        // and Unit otherwise.
        return if (initialized) {
            getProviderByClass(providerClass)?.setDirectUserIdValue(value.trim())
        } else {
            // Before init the trimmed value is only stored. A second call for the same class
            // replaces the first value.
            awaitingDirectUserIdsMap[providerClass] = value.trim()
            Unit
        }
    }
}
