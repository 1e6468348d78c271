/*
 * Bridges mediasoup send-transport callbacks to the voice engine, tagging each call with the
 * ticket it was created for and, for state changes, its channel. Each suspend call runs inside
 * runBlocking, so the callback thread waits for it to finish.
 */
package chat.inorivoice.android

import io.github.crow_misia.mediasoup.SendTransport
import io.github.crow_misia.mediasoup.Transport
import kotlinx.coroutines.runBlocking

internal class SendTransportListener(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val channel: Int,
) : SendTransport.Listener {
    override fun onConnect(
        transport: Transport,
        dtlsParameters: String,
    ) {
        // Blocks until ConnectProducerTransport returns; any exception it throws surfaces from this
        // callback.
        runBlocking { ConnectProducerTransport(engine, ticket, dtlsParameters).run() }
    }

    override fun onConnectionStateChange(
        transport: Transport,
        newState: String,
    ) {
        engine.transportChanged(ticket, channel, sender = true, newState = newState)
    }

    /**
     * Blocks until ProduceRemote yields the producer string returned here; note
     * rtpParameters is passed after appData.
     */
    override fun onProduce(
        transport: Transport,
        kind: String,
        rtpParameters: String,
        appData: String?,
    ): String =
        runBlocking { ProduceRemote(engine, ticket, transport, kind, appData.orEmpty(), rtpParameters).run() }

    /**
     * Data producers are not supported: this callback always throws.
     */
    override fun onProduceData(
        transport: Transport,
        sctpStreamParameters: String,
        label: String,
        protocol: String,
        appData: String?,
    ): String = throw UnsupportedOperationException()
}
