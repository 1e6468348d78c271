/*
 * Click handler for a row's move-up button that builds a new order with state.move and passes it
 * to saveRoleOrderList with the save callbacks.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoleOrderMoveUpClick(
    private val state: RoleOrderState,
    private val role: JSONObject,
    private val editableIds: List<Int>,
    private val position: Int,
    private val enabled: Boolean,
    private val isCurrent: () -> Boolean,
    private val scope: CoroutineScope,
    private val submit: suspend (JSONObject) -> Unit,
    private val onSaved: (JSONObject) -> Unit,
    private val onUnconfirmed: (String) -> Unit,
    private val m: InoriModel
) : () -> Unit {
    override fun invoke() {
        // This needs position >= 1, since the first row has no editableIds[position - 1].
        // placeAfter = false puts the role before its upper neighbour; position 2 targets
        // editableIds[1].
        saveRoleOrderList(enabled, isCurrent, scope, state, submit, onSaved, onUnconfirmed, m, state.move(id(role), editableIds[position - 1], after = false))
    }
}
