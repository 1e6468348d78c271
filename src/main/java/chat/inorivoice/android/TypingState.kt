/*
 * Tracks which other users are typing in each channel and thread, and throttles the local user's
 * outgoing typing frames. receive returns each 800 ms deadline so the caller can schedule expire
 * with that exact value. users also checks the clock, so stale entries are hidden before their
 * removal runs. deadlines is Compose snapshot state, so composables that read users recompose when
 * it changes.
 */
package chat.inorivoice.android

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONObject

/**
 * State for typing indicators.
 */
internal class TypingState {
    private val deadlines = mutableStateMapOf<TypingKey, Long>()   // -> expiry (SystemClock.elapsedRealtime)
    private val sent = mutableMapOf<Pair<Int, Int>, Long>()        // (channel, parent) -> lastSent

    /**
     * Fold a typing event payload. Returns the key and deadline to schedule removal (null for own/ignored).
     */
    fun receive(event: JSONObject, ownId: Int, now: Long = SystemClock.elapsedRealtime()): Pair<TypingKey, Long>? {
        val k = TypingKey(event.id("channelId"), event.id("parentMessageId"), event.id("userId"))
        if (k.channel <= 0 || k.user <= 0 || k.user == ownId) return null
        // Typing entries live for 800 ms unless refreshed.
        val deadline = now + 800L
        // Overwriting refreshes the entry: an event at 1000 sets 1800 and one at 1500 sets 2300,
        // so the removal scheduled for 1800 no longer matches and does nothing.
        deadlines[k] = deadline
        return k to deadline
    }

    /** Expire a key only if its deadline is unchanged (the caller's scheduled removal). */
    fun expire(key: TypingKey, expiresAt: Long) {
        if (deadlines[key] == expiresAt) deadlines.remove(key)
    }

    /** Clear immediately when the user sends that message. */
    fun posted(message: JSONObject) {
        deadlines.remove(TypingKey(message.id("channelId"), message.id("parentMessageId"), message.id("userId")))
    }

    fun users(channel: Int, parent: Int, now: Long = SystemClock.elapsedRealtime()): List<Int> =
        deadlines.filter { it.key.channel == channel && it.key.parent == parent && it.value > now }
            .keys.map { it.user }.distinct()

    /** Should the local user emit a typing frame for (channel, parent) now? Updates throttle. */
    fun shouldSend(channel: Int, parent: Int, now: Long = SystemClock.elapsedRealtime()): Boolean {
        val key = channel to parent
        // At most one typing frame per 300 ms for the same (channel, parent).
        if (channel <= 0 || (sent[key]?.let { now - it < 300L } == true)) return false
        // After a send at 0, a call at 200 returns false and keeps the stamp, so the window counts
        // from the last frame that was allowed.
        sent[key] = now
        return true
    }

    fun clear() {
        deadlines.clear(); sent.clear()
    }
}
