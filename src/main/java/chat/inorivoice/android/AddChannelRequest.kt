/*
 * Adds a channel by passing the creation object unchanged to the channels.add mutation.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class AddChannelRequest(private val model: InoriModel, private val creation: JSONObject) {
    suspend operator fun invoke() {
        model.rpc.mutate("channels.add", creation)
    }
}
