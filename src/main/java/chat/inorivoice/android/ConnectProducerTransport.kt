/*
 * After checking the lifecycle ticket, sends the transport's DTLS parameters to the server as
 * voice.connectProducerTransport and returns the reply.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class ConnectProducerTransport(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val dtlsParameters: String,
) {
    suspend fun run(): Any? {
        engine.lifecycle.check(ticket)
        return engine.mediaMutate(
            "voice.connectProducerTransport",
            obj("dtlsParameters" to JSONObject(dtlsParameters)),
        )
    }
}
