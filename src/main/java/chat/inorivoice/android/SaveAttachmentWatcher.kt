/*
 * Polls the given predicate every 100 ms and cancels the OkHttp call once it turns false or the
 * scope stops.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Call

// Cancels the call as soon as the save is no longer current.
internal class SaveAttachmentWatcher(
    private val current: () -> Boolean,
    private val call: Call,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The predicate is checked before the first delay, so an already stale save cancels
            // immediately.
            while (scope.isActive && current()) delay(100)
        } finally {
            // In finally so a coroutine cancellation thrown out of delay still cancels the call.
            call.cancel()
        }
    }
}
