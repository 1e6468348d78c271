/*
 * Tracks the whole seconds left before slow mode allows another message by polling the server,
 * then counting down locally between polls.
 */
package chat.inorivoice.android

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

@Composable
fun slowModeCountdown(
    m: InoriModel,
    interval: Int,
): Int {
    val channelId = m.channel
    val threadId = m.thread?.let(::id)
    val accountGeneration = m.accountGeneration
    val sending = m.sending
    // Keyed state resets to zero whenever account, channel, thread or interval changes.
    val remainingSeconds = remember(accountGeneration, channelId, threadId, interval) { mutableIntStateOf(0) }
    // Sending toggles and revision changes restart polling without resetting the count.
    LaunchedEffect(m, accountGeneration, channelId, threadId, interval, sending, m.slowModeMessageRevision, m.pollAccessRevision) {
        // Missing channel, zero interval or an in-flight send leaves the current value untouched.
        if (channelId <= 0 || interval <= 0 || sending) return@LaunchedEffect
        val params = obj("channelId" to channelId).also {
            if (threadId != null && threadId > 0) it.put("parentMessageId", threadId)
        }
        while (true) {
            try {
                val requestStarted = SystemClock.elapsedRealtime()
                val response = m.rpc.query("messages.getSlowMode", params)
                // Stops if cancelled during the query, so a stale reply never writes state.
                coroutineContext.ensureActive()
                val maxWaitMs = interval.toLong() * 1_000L
                // Non-object or missing replies count as zero; with a 60 s interval, 90000 clamps
                // to 60000.
                val remainingMs = (response as? JSONObject)?.optLong("remainingMs")
                    ?.coerceIn(0L, maxWaitMs)
                    ?: 0L
                // Take the midpoint of the round trip as the moment the server measured the remaining time.
                val responseReceived = requestStarted + (SystemClock.elapsedRealtime() - requestStarted) / 2
                // Counts down locally for about twenty seconds, then queries again.
                repeat(20) {
                    val elapsed = SystemClock.elapsedRealtime() - responseReceived
                    val currentMs = (remainingMs - elapsed).coerceAtLeast(0L)
                    // Rounds up: 1001 ms shows 2, 0 ms shows 0.
                    remainingSeconds.intValue = ((currentMs + 999L) / 1_000L).toInt()
                    delay(1_000L)
                }
            } catch (error: CancellationException) {
                // Rethrowing lets cancellation end the loop instead of reaching the generic catch.
                throw error
            } catch (_: Exception) {
                remainingSeconds.intValue = 0
                delay(20_000L)
            }
        }
    }
    return remainingSeconds.intValue
}
