/*
 * Handles producer closes in the current channel. A close of this client's own producer stops
 * screen sharing only while the share seen when the event arrived is still the active one. A
 * remote close disposes the matching consumer and forgets the screen, unless a newer screen has
 * replaced it; the close of the watched screen ends the watch.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.onProducerClosed(event: JSONObject, shareAtEvent: ScreenShareCapture?) {
    if (event.id("channelId") != current) return
    val remoteId = event.id("remoteId"); val kind = event.s("kind"); val producer = event.s("producerId")
    if (remoteId == ownUserId().toInt()) {
        if (shareAtEvent != null && screenCapture === shareAtEvent) {
            val owned = when (kind) {
                "screen" -> shareAtEvent.getProducerId()
                "screen_audio" -> screenAudioId ?: return
                else -> return
            }
            // An empty producer id is treated as matching whichever producer is owned.
            if (producer!!.isEmpty() || producer == owned) stopScreenShareInternal()
        }
        return
    }
    val consumerKey = "$remoteId:$kind"
    val existingConsumer = consumers[consumerKey]
    // A close for a producer other than the one consumed under this key is ignored.
    if (producer!!.isNotEmpty() && existingConsumer != null && existingConsumer.producerId != producer) return
    val advertised = availableScreens[remoteId]
    // A different screen producer is already advertised, so this close belongs to a replaced stream.
    val screenReplacement = kind == "screen" && !producer.isNullOrEmpty() && !advertised.isNullOrEmpty() && advertised != producer
    if (kind == "screen" && !screenReplacement) availableScreens.remove(remoteId)
    consumers.remove(consumerKey)?.let { disposeConsumer(it) }
    if (remoteId == watching && kind == "screen" && !screenReplacement) stopWatchInternal()
}
