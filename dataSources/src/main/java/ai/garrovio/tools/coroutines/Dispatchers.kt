package ai.garrovio.tools.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Dispatcher for blocking I/O.
 */
val APP_DISPATCHERS_DELAYED_RESULT_TASK: CoroutineDispatcher = Dispatchers.IO
