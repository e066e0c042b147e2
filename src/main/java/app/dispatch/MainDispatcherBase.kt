package app.dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base type for a dispatcher that runs on Android's main thread and supports delays.
 */
@OptIn(InternalCoroutinesApi::class)
internal abstract class MainDispatcherBase : MainCoroutineDispatcher(), Delay
