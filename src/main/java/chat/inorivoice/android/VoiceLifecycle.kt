/*
 * The voice session's lifecycle tickets, the voice-join request, where deafening also mutes the
 * mic, and the republishing of screen viewers for the current selection.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * One counter names the live voice session: work started for a ticket stays valid while the
 * ticket is current, and invalidate ends every older ticket at once (a stop or a teardown).
 */
class VoiceLifecycle {
    private val generation = AtomicLong(1L)

    /** The ticket of the session that is live now. */
    fun ticket(): Long = generation.get()

    /** Makes every earlier ticket stale and returns the new one. */
    fun invalidate(): Long = generation.incrementAndGet()

    fun current(ticket: Long): Boolean = ticket == generation.get()

    /** Throws a cancellation, so stale work unwinds quietly, once the ticket is no longer current. */
    fun check(ticket: Long) {
        if (!current(ticket)) throw CancellationException("voice session changed")
    }

    suspend fun <T> use(ticket: Long, block: suspend () -> T): T {
        check(ticket)
        return block()
    }
}

internal fun voiceJoinInput(
    channel: Int,
    mute: Boolean,
    deafen: Boolean,
    resumeOnly: Boolean
): JSONObject = obj(
    "channelId" to channel,
    "resumeOnly" to resumeOnly,
    "client" to "native",
    "mediaNodeProtocol" to 2,
    "mediaPreference" to "auto",
    "state" to obj("micMuted" to (mute || deafen), "soundMuted" to deafen)
)

internal suspend fun publishCurrentScreenViewers(
    selected: Pair<Int, String?>,
    current: () -> Pair<Int, String?>?,
    viewers: List<Int>?,
    publish: suspend (List<Int>?) -> Unit
) {
    // Publishes nothing if the channel is 0, the second value is null or current() differs;
    // repeated viewers are dropped.
    selected.takeIf { it.first != 0 && it.second != null && it == current() }?.let { publish(viewers?.distinct()) }
}
