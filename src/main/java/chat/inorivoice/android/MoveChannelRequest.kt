/*
 * Moves a channel to the end of a target category in the same community through a channels.reorder
 * mutation. Any invocation after an earlier attempt re-checks the loaded structure first.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class MoveChannelRequest(
    private val model: InoriModel,
    private val targetCategory: Int,
    private val ch: JSONObject,
    private val refreshBeforeMove: MutableState<Boolean>,
    private val edit: ManagementEdit,
    private val stillCurrent: () -> Boolean,
    private val moveFinished: MutableState<Boolean>,
    private val reopenRequired: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // After a previous move attempt, reload the structure and make sure the move still applies.
        if (refreshBeforeMove.component1()) {
            // A null refresh is accepted only once the editor is no longer valid, and that case
            // ends the call quietly.
            val refreshed = model.refreshLinkedStructure(ChannelValidCheck(edit, model, stillCurrent))
            check(refreshed != null || !channelEditorValid(edit, model, stillCurrent))
            if (!channelEditorValid(edit, model, stillCurrent)) return
            val currentChannel = model.channels.firstOrNull { id(it) == id(ch) && id(it, "communityId") == edit.community }
            // The earlier attempt already landed, so nothing is resent.
            if (currentChannel != null && id(currentChannel, "categoryId") == targetCategory) {
                moveFinished.value = true
                return
            }
            // Resending needs the channel still in the category captured in ch and the target
            // category still in the community; otherwise the caller must reopen.
            val sourceStillCurrent = currentChannel != null && id(currentChannel, "categoryId") == id(ch, "categoryId")
            val targetStillValid = sourceStillCurrent && model.categories.any { id(it) == targetCategory && id(it, "communityId") == edit.community }
            if (!targetStillValid) {
                reopenRequired.value = true
                error("Channel move target changed")
            }
        }
        // E.g. non-DM channels 7 and 4, both at position 1, sort to [4, 7], so moving 9 sends [4,
        // 7, 9].
        val destination = model.channels
            .filter { id(it, "communityId") == edit.community && id(it, "categoryId") == targetCategory && id(it) != id(ch) && !it.optBoolean("isDm") }
            .sortedWith(compareBy<JSONObject>({ it.optInt("position") }, { id(it) }))
            .map { id(it) }
        val order = obj("categoryId" to targetCategory, "channelIds" to JSONArray(destination + id(ch)))
        if (model.bootstrap.optJSONObject("features")?.optBoolean("scopedChannelMove") == true) {
            order.put("expectedChannelIds", JSONArray(destination))
            // A categoryId of zero or less is sent as JSON null.
            val source = id(ch, "categoryId").takeIf { it > 0 }
            order.put("move", obj("channelId" to id(ch), "sourceCategoryId" to (source ?: JSONObject.NULL)))
        }
        // Set before sending, so a failed call makes the next invocation re-check instead of
        // resending blindly.
        refreshBeforeMove.value = true
        model.rpc.mutate("channels.reorder", order)
        moveFinished.value = true
    }
}
