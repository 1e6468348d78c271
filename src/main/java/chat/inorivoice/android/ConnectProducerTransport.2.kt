/*
 * Sends parsed DTLS parameters to voice.connectProducerTransport, flagged as screen audio.
 */
package chat.inorivoice.android

internal suspend fun VoiceEngine.connectProducerTransport(dtlsParameters: String) =
    mediaMutate(
        "voice.connectProducerTransport",
        obj(
            "dtlsParameters" to org.json.JSONObject(dtlsParameters),
            "screenAudio" to true,
        ),
    )
