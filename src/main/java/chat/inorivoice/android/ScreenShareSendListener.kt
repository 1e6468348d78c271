/*
 * Bridges mediasoup send-transport callbacks for a screen share to the engine: connect and produce
 * run synchronously on the callback thread via runBlocking, while a failed or closed connection
 * starts loss handling asynchronously on engine.scope.
 */
package chat.inorivoice.android

import io.github.crow_misia.mediasoup.SendTransport
import io.github.crow_misia.mediasoup.Transport
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class ScreenShareSendListener(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val capture: Ref.ObjectRef<ScreenShareCapture>,
) : SendTransport.Listener {
    /**
     * Blocks the callback thread until connectTransport returns.
     */
    override fun onConnect(transport: Transport, dtlsParameters: String) = runBlocking<Unit> {
        engine.connectProducerTransport(dtlsParameters)
    }

    override fun onConnectionStateChange(transport: Transport, newState: String) {
        // Only "failed" and "closed" count as loss; launching means this callback returns without
        // waiting.
        if (newState == "failed" || newState == "closed") {
            engine.scope.launch {
                connectionStateCaptureChange(engine, ticket, capture)
            }
        }
    }

    override fun onProduce(
        transport: Transport,
        kind: String,
        rtpParameters: String,
        appData: String?,
    ): String = runBlocking {
        // The String from produceRemote becomes this callback's result; kind and appData are
        // ignored.
        engine.produceScreenAudio(transport, rtpParameters)
    }

    /**
     * Data producers are unsupported; every request throws UnsupportedOperationException.
     */
    override fun onProduceData(
        transport: Transport,
        sctpStreamParameters: String,
        label: String,
        protocol: String,
        appData: String?,
    ): String = throw UnsupportedOperationException()
}
