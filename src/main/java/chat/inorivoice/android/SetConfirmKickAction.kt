/*
 * Click handler that records a pending kick by writing the "kick" tag and its member to
 * confirmState.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetConfirmKickAction(
    private val member: JSONObject,
    private val confirmState: MutableState<Pair<String, JSONObject>?>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = "kick" to member
    }
}
