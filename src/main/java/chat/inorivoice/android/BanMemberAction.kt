/*
 * Click handler that opens a ban confirmation by storing this member, tagged "ban", in the shared
 * confirm state.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class BanMemberAction(
    private val member: JSONObject,
    private val confirm: MutableState<Pair<String, JSONObject>?>,
) : () -> Unit {
    override fun invoke() { confirm.value = "ban" to member }
}
