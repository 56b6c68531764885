package app.dispatch

import app.coroutines.BaseDispatcher
import kotlinx.coroutines.i_2

/**
 * Main-thread dispatcher contract; sealed so every implementation lives in this module.
 */
sealed class MainDispatcher : BaseDispatcher(), i_2
