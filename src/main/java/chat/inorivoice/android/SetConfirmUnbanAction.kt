/*
 * Click handler that stores the "unban" tag paired with its member into confirmState, marking a
 * pending confirmation.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetConfirmUnbanAction(
    private val member: JSONObject,
    private val confirmState: MutableState<Pair<String, JSONObject>?>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = "unban" to member
    }
}
