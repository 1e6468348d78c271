/*
 * Requests a screen_audio producer on this transport via voice.produce and returns the result as
 * its id.
 */
package chat.inorivoice.android

import io.github.crow_misia.mediasoup.Transport

internal suspend fun VoiceEngine.produceScreenAudio(
    transport: Transport,
    rtpParameters: String,
): String {
    val result = mediaMutate(
        "voice.produce",
        obj(
            "transportId" to transport.id,
            "kind" to "screen_audio",
            "rtpParameters" to org.json.JSONObject(rtpParameters),
            "screenAudio" to true,
        ),
    )
    // The raw result is stringified and stored in screenAudioId before returning.
    val id = result.toString()
    screenAudioId = id
    return id
}
