/*
 * Click handler for a row's move-down button that builds a new order with state.move and passes it
 * to saveRoleOrderList with the save callbacks.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RoleOrderMoveDownClick(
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
        // The last row has no editableIds[position + 1], so position must be below its index.
        // placeAfter = true puts the role after its lower neighbour; position 2 targets
        // editableIds[3].
        saveRoleOrderList(enabled, isCurrent, scope, state, submit, onSaved, onUnconfirmed, m, state.move(id(role), editableIds[position + 1], after = true))
    }
}
