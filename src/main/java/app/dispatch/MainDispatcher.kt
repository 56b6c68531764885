/*
 * Sealed base type for main-thread coroutine dispatchers that also implement Delay for scheduling
 * delayed work.
 */
package app.dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher as BaseDispatcher

@OptIn(InternalCoroutinesApi::class)
sealed class MainDispatcher : BaseDispatcher(), Delay
