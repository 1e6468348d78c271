/*
 * Marks the channel read only while the surface is current and the model's community and access
 * revision still match the captured ones; otherwise it does nothing.
 */
package chat.inorivoice.android

import org.json.JSONObject

private class MarkChannelReadAction(
    private val owner: MessageCollectionSurface,
    private val model: InoriModel,
    private val community: Int,
    private val accessRevision: Long,
    private val channel: JSONObject
) {
    suspend operator fun invoke() {
        if (owner.current() &&
            model.community == community &&
            model.pollAccessRevision == accessRevision
        ) model.markChannelRead(id(channel))
    }
}
