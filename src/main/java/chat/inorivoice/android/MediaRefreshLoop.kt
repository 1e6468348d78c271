/*
 * Every ten seconds, while the coroutine is active and the engine's current value is non-zero,
 * runs reconcile inside the engine's serialized section for this ticket.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class MediaRefreshLoop(
    private val engine: VoiceEngine,
    private val ticket: Long,
) {
    suspend fun run(scope: CoroutineScope) = with(scope) {
        while (isActive && engine.current != 0) {
            delay(10_000)
            try {
                engine.serialized(ticket) { engine.reconcile() }
            } catch (cause: Exception) {
                // Cancellation is rethrown so the loop ends, while other failures are reported
                // only when RPC is connected and the loop keeps going.
                if (cause is CancellationException) throw cause
                if (engine.rpc.connected) engine.error(cause.message ?: "Media refresh failed")
            }
        }
    }
}
