/*
 * Runs a periodic stats pass: it stops screen sharing once canShareScreen reports false on the
 * main thread, then feeds each audio consumer's stats and the local producer's stats into per-user
 * SpeakingMeter instances and publishes the set that reported speech.
 */
package chat.inorivoice.android

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceEngine.telemetryTick() {
    if (screenCapture != null) {
        val allowed = withContext(Dispatchers.Main) { canShareScreen() }
        if (!allowed) stopScreenShareInternal()
    }
    val now = SystemClock.elapsedRealtime()
    val speaking = mutableSetOf<Int>()
    // Keys look like "42:audio", and the numeric prefix becomes the user id; non-numeric prefixes
    // are skipped, and the local user is always kept.
    val activeUserIds = consumers.keys
        .filter { it.endsWith(":audio") }
        .mapNotNull { id -> id.substringBefore(':').toIntOrNull() }
        .toSet() + ownUserId()
    // Meters for users no longer present are dropped so their state does not linger.
    speakingMeters.keys.retainAll(activeUserIds)

    consumers.forEach { (key, consumer) ->
        if (!key.endsWith(":audio")) return@forEach
        val userId = key.substringBefore(':').toIntOrNull() ?: return@forEach
        val meter = speakingMeters.getOrPut(userId, ::SpeakingMeter)
        if (meter.update(consumer.stats, now)) speaking += userId
    }
    val localProducer = producer
    // The local user counts only when a producer exists and the track is enabled.
    if (localProducer != null && track?.enabled() == true) {
        val meter = speakingMeters.getOrPut(ownUserId(), ::SpeakingMeter)
        if (meter.update(localProducer.stats, now)) speaking += ownUserId()
    }

    // The whole set is replaced on Main, so users absent this tick drop out.
    withContext(Dispatchers.Main) { speakingUsers = speaking }
}
