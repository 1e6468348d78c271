/*
 * Updates a channel by passing the update object unchanged to the channels.update mutation.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class UpdateChannelRequest(private val model: InoriModel, private val update: JSONObject) {
    suspend operator fun invoke() {
        model.rpc.mutate("channels.update", update)
    }
}
