/*
 * After checking the ticket, asks the server through voice.produce for a producer on this
 * transport and returns the reply's string form as the producer id.
 */
package chat.inorivoice.android

import io.github.crow_misia.mediasoup.Transport
import org.json.JSONObject

internal class ProduceRemote(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val transport: Transport,
    private val kind: String,
    private val appData: String,
    private val rtpParameters: String,
) {
    suspend fun run(): String {
        engine.lifecycle.check(ticket)
        // The kind sent to the server comes from both kind and appData, so it can be "screen"
        // rather than the raw track kind.
        val mediaKind = nativeProducerKind(kind, appData)
        val result = engine.mediaMutate(
            "voice.produce",
            obj(
                "transportId" to transport.id,
                "kind" to mediaKind,
                "rtpParameters" to JSONObject(rtpParameters),
            ),
        )
        val producerId = result.toString()
        // A screen producer's id is recorded with the current screen capture, if there is one.
        if (mediaKind == "screen") engine.screenCapture?.noteProducerId(producerId)
        return producerId
    }
}
