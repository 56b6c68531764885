/*
 * Coroutine dispatcher that posts blocks and delayed resumptions to one Android Handler, so they
 * run on its looper thread. Each plain instance builds its immediate partner once. When the
 * handler refuses a post, the job is cancelled and the block still runs on Dispatchers.IO.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.NonDisposableHandle
import kotlinx.coroutines.cancel
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * [MainDispatcher] that posts to a [Handler] (kotlinx-coroutines-android's HandlerContext). The
 * immediate variant runs in place when already on the handler's looper.
 */
@OptIn(InternalCoroutinesApi::class)
class HandlerContext private constructor(
    private val handler: Handler,
    private val name: String?,
    private val invokeImmediately: Boolean
) : MainDispatcher() {
    @JvmOverloads
    constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    /**
     * Shares handler and name with this instance; the partner's own immediate is itself, so
     * construction stops there.
     */
    override val immediate: HandlerContext =
        if (invokeImmediately) this else HandlerContext(handler, name, true)

    /**
     * Plain instances always dispatch; the immediate one runs the block in place when called on
     * the handler's own looper.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (!handler.post(block)) {
            cancelOnRejection(context, block)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // This already runs on the handler thread, so it resumes the continuation without another
        // dispatch.
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        // Clamping keeps uptime plus delay from overflowing inside postDelayed; for example, a
        // Long.MAX_VALUE delay is halved.
        if (handler.postDelayed(block, timeMillis.coerceAtMost(MAX_DELAY))) {
            // Cancelling the continuation removes the pending runnable so it never fires.
            continuation.invokeOnCancellation { handler.removeCallbacks(block) }
        } else {
            cancelOnRejection(continuation.context, block)
        }
    }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        if (handler.postDelayed(block, timeMillis.coerceAtMost(MAX_DELAY))) {
            return DisposableHandle { handler.removeCallbacks(block) }
        }
        cancelOnRejection(context, block)
        return NonDisposableHandle
    }

    private fun cancelOnRejection(context: CoroutineContext, block: Runnable) {
        context.cancel(CancellationException("The task was rejected, the handler underlying the dispatcher '$this' was closed"))
        // Running the block elsewhere lets the cancelled coroutine resume and complete instead of
        // staying suspended.
        Dispatchers.IO.dispatch(context, block)
    }

    override fun toString(): String {
        val str = name ?: handler.toString()
        return if (invokeImmediately) "$str.immediate" else str
    }

    override fun equals(other: Any?): Boolean =
        other is HandlerContext && other.handler == handler && other.invokeImmediately == invokeImmediately

    /**
     * Consistent with equals: the handler's identity is mixed with a different constant for each
     * flag value.
     */
    override fun hashCode(): Int = System.identityHashCode(handler) xor if (invokeImmediately) 1231 else 1237

    private companion object {
        const val MAX_DELAY = Long.MAX_VALUE / 2
    }
}
