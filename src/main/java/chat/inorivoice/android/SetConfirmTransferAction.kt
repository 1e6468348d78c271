/*
 * Click handler that stores the "transfer" tag with its member into confirmState, awaiting
 * confirmation before anything happens.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetConfirmTransferAction(
    private val member: JSONObject,
    private val confirmState: MutableState<Pair<String, JSONObject>?>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = "transfer" to member
    }
}
