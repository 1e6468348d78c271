/*
 * Bridges mediasoup receive-transport callbacks to the voice engine. It forwards connect requests
 * to the server and reports state changes with send = false, which keeps them apart from the send
 * side.
 */
package chat.inorivoice.android

import io.github.crow_misia.mediasoup.RecvTransport
import io.github.crow_misia.mediasoup.Transport
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

internal class RecvTransportListener(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val channel: Int,
) : RecvTransport.Listener {
    override fun onConnect(
        transport: Transport,
        dtlsParameters: String,
    ) {
        runBlocking {
            // The ticket check runs before the mutation, so if it throws, no request is made.
            engine.lifecycle.check(ticket)
            // dtlsParameters arrives as a JSON string and is parsed here; malformed JSON throws
            // from the JSONObject constructor.
            engine.mediaMutate(
                "voice.connectConsumerTransport",
                obj("dtlsParameters" to JSONObject(dtlsParameters)),
            )
        }
    }

    override fun onConnectionStateChange(
        transport: Transport,
        newState: String,
    ) {
        engine.transportChanged(ticket, channel, sender = false, newState = newState)
    }
}
