/*
 * Rate-limits poll reads with a token bucket holding at most ten tokens, refilled at one per 650
 * ms, and the mutex makes callers take turns.
 */
package chat.inorivoice.android

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.ceil
import kotlin.math.min

class PollReadBudget(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    private val lock = Mutex()
    private var tokens = 10.0
    private var updated = clock()
    private fun refill() {
        val now = clock()
        tokens = min(10.0, tokens + (now - updated).coerceAtLeast(0) / 650.0)
        updated = now
    }

    /** Takes one token, waiting for a refill when none is left. */
    suspend fun acquire() = lock.withLock {
        refill()
        // Example: with 0.4 tokens it waits ceil(0.6 × 650) = 390 ms, then refills to about 1.
        if (tokens < 1) { wait(ceil((1 - tokens) * 650).toLong()); refill() }
        tokens = (tokens - 1).coerceAtLeast(0.0)
    }
}
