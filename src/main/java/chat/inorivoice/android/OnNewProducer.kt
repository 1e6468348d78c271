/*
 * Reacts to a remote producer appearing in the current channel: screen producers are remembered
 * per user, and only the watched screen, audio, and permitted shared audio are consumed, with
 * failures passed to error.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.onNewProducer(event: JSONObject) {
    val remoteId = event.id("remoteId"); if (event.id("channelId") != current || remoteId == ownUserId().toInt()) return
    val kind = event.s("kind"); try {
        // When the sharer is not being watched, any existing screen audio consumer for them is
        // disposed as their new screen arrives.
        if (kind == "screen") { availableScreens[remoteId] = event.s("producerId"); if (watching != remoteId) consumers.remove("$remoteId:screen_audio")?.let { disposeConsumer(it) } }
        val shouldConsume = when (kind) {
            "screen" -> remoteId == watching
            "screen_audio" -> shouldReceiveSharedAudio(availableScreens.containsKey(remoteId), remoteId == watching, remoteId in stoppedAudio)
            "audio" -> true
            else -> false
        }; if (shouldConsume && kind != null) consume(remoteId, kind)
    } catch (exception: Exception) { error(exception.message ?: "Receive failed") }
}
