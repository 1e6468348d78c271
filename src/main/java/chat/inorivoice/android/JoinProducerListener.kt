/*
 * A producer listener that does nothing when its transport closes.
 */
package chat.inorivoice.android

import io.github.crow_misia.mediasoup.Producer

internal class JoinProducerListener : Producer.Listener {
    override fun onTransportClose(producer: Producer) = Unit
}
