/*
 * Decides from a stream's WebRTC stats whether its user is speaking: the audio level of the
 * inbound-rtp or media-source entry, or, without one, the rise of its total audio energy since the
 * last update. Speech is held for a short moment so that the indicator does not flicker between
 * words.
 */
package chat.inorivoice.android

import org.json.JSONArray
import org.json.JSONObject

class SpeakingMeter {
    private var lastEnergy: Double? = null
    private var lastAt = 0L
    private var heardAt = Long.MIN_VALUE / 2

    /** Reads one stats report (a JSON array or object of RTCStats) taken at [now] ms; true while speaking. */
    fun update(stats: String, now: Long): Boolean {
        val entries = try {
            val parsed = stats.trim()
            if (parsed.startsWith("[")) JSONArray(parsed).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            else JSONObject(parsed).let { o -> o.keys().asSequence().mapNotNull { o.optJSONObject(it) }.toList() }
        } catch (e: Exception) { emptyList() }
        val audio = entries.firstOrNull { it.optString("type") in setOf("inbound-rtp", "media-source") && it.optString("kind", "audio") == "audio" }
        val level = audio?.optDouble("audioLevel")?.takeIf { !it.isNaN() } ?: audio?.optDouble("totalAudioEnergy")?.takeIf { !it.isNaN() }?.let { energy ->
            val previous = lastEnergy
            val seconds = (now - lastAt) / 1000.0
            lastEnergy = energy
            lastAt = now
            // The mean power over the interval, turned back into a level.
            if (previous == null || seconds <= 0) 0.0 else Math.sqrt(((energy - previous) / seconds).coerceAtLeast(0.0))
        } ?: 0.0
        if (level >= THRESHOLD) heardAt = now
        return now - heardAt <= HOLD_MS
    }

    private companion object {
        const val THRESHOLD = 0.02
        const val HOLD_MS = 400L
    }
}
