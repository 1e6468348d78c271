/*
 * Runs a close action under NonCancellable, so cancelling the caller cannot interrupt it.
 */
package chat.inorivoice.android

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun runCloseUncancellable(close: suspend () -> Unit) =
    withContext(NonCancellable) {
        runClose(close)
    }
