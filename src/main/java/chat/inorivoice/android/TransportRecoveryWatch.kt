/*
 * Checks every two seconds, while the coroutine is active and the ticket is current, whether
 * engine health needs recovery, then recovers at most once and stops.
 */
package chat.inorivoice.android

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class TransportRecoveryWatch(
    private val engine: VoiceEngine,
    private val ticket: Long,
) {
    suspend fun run(scope: CoroutineScope) = with(scope) {
        while (isActive && engine.lifecycle.current(ticket)) {
            delay(2_000)
            if (!engine.health.needsRecovery(SystemClock.elapsedRealtime())) continue
            Log.w("InoriVoice", "transport recovery requested")
            // The ticket is checked again after the wait, and recovery is skipped unless RPC is
            // connected, but the loop ends either way.
            if (engine.lifecycle.current(ticket) && engine.rpc.connected) engine.recover()
            break
        }
    }
}
