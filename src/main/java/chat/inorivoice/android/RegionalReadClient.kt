/*
 * Decides whether Rpc sends a query through the regional read path or straight to the origin.
 * Until the server announces regional reads (enable), tryQuery declines every query, so it goes
 * to the origin. After that a query goes through the query lambda, unless its family, the part
 * of the path before the first dot, saw notifyWrite less than five seconds ago: those reads go to
 * the origin, so a caller reads its own writes. reset turns regional reads off and forgets writes.
 */
package chat.inorivoice.android

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class RegionalReadClient(
    private val query: suspend (String, JSONObject?) -> Any?,
    // Writes always go to the origin through Rpc.mutate, so this lambda is kept only for the
    // constructor's shape.
    @Suppress("UNUSED_PARAMETER") mutate: suspend (String, JSONObject?) -> Any?,
) {
    @Volatile private var enabled = false
    /**
     * The time of the last notifyWrite per family; Rpc.mutate calls notifyWrite before and after
     * each write, so the window starts again when the write ends.
     */
    private val writes = ConcurrentHashMap<String, Long>()

    /**
     * "origin" once regional reads are on, since every read travels the origin's socket; "" while
     * they are off.
     */
    val activeNode: String get() = if (enabled) "origin" else ""

    fun enable() {
        enabled = true
    }

    fun reset() {
        enabled = false
        writes.clear()
    }

    fun notifyWrite(path: String) {
        writes[family(path)] = SystemClock.elapsedRealtime()
    }

    /**
     * The first value says whether this client handled the query; false leaves it to the origin.
     */
    suspend fun tryQuery(path: String, input: JSONObject?): Pair<Boolean, Any?> {
        if (!enabled) return false to null
        val written = writes[family(path)]
        if (written != null && SystemClock.elapsedRealtime() - written < WRITE_WINDOW_MS) return false to null
        return true to query(path, input)
    }

    private fun family(path: String): String = path.substringBefore('.')

    private companion object {
        const val WRITE_WINDOW_MS = 5_000L
    }
}
