/*
 * The slots of RoleOrderListItem's rows: the name headline, the colour or default line, the move
 * up, move down and edit buttons (the Kotlin form of RoleOrderRowContent) and the row's
 * accessibility action, which moves a manageable role up or asks to set the rank of another.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The headline is the role name on one line, ellipsized when too long.
 */
internal class RoleOrderHeadline(private val role: JSONObject, private val column: ColumnScope) : @Composable () -> Unit {
    @Composable
    override fun invoke() { Text(s(role, "name"), maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

internal class RoleOrderSupporting(private val m: InoriModel, private val role: JSONObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Default roles (isDefault or everyone) read "Default role"; any other role shows its
        // position, so position 3 reads "Level 3". The number is appended only in that branch.
        Text(if (role.optBoolean("isDefault") || role.optBoolean("everyone")) m.t("默认身份组", "Default role") else m.t("等级 ", "Level ") + role.optInt("position"),
            style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * up and down decide whether the move buttons can be pressed. enabled, isCurrent and the order
 * state go on to the click handlers, which receive them separately.
 */
internal class RoleOrderTrailing(
    private val allowed: Boolean, private val enabled: Boolean, private val isCurrent: () -> Boolean, private val scope: CoroutineScope,
    private val state: RoleOrderState, private val submit: suspend (JSONObject) -> Unit, private val onSaved: (JSONObject) -> Unit,
    private val onUnconfirmed: (String) -> Unit, private val model: InoriModel, private val role: JSONObject, private val editableIds: List<Int>,
    private val position: Int, private val up: Boolean, private val down: Boolean, private val onEdit: (JSONObject) -> Unit, private val dragging: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Without management the buttons are absent rather than disabled.
        if (!allowed) return
        // The three buttons sit in one row in this order: move up, move down, edit.
        Row {
            // Both move buttons build their click handler from the same role, editable ids and
            // position. They differ only in direction and in the up or down flag.
            IconButton(RoleOrderMoveUpClick(state, role, editableIds, position, enabled, isCurrent, scope, submit, onSaved, onUnconfirmed, model), enabled = up, content = { RoleOrderMoveUpIcon(model, role)() })
            IconButton(RoleOrderMoveDownClick(state, role, editableIds, position, enabled, isCurrent, scope, submit, onSaved, onUnconfirmed, model), enabled = down, content = { RoleOrderMoveDownIcon(model, role)() })
            // Editing is locked while dragging.intValue is non-zero, so a role cannot be opened in
            // the middle of a drag.
            IconButton(RoleOrderEditClick(onEdit, role), enabled = dragging.intValue == 0, content = { RoleOrderEditIcon(model, role)() })
        }
    }
}

/**
 * A managed role that can move up gets "Move role up". Every other role gets "Set level", which
 * passes the role's id to onRank.
 */
internal fun RoleOrderRankAction(
    role: JSONObject, managed: Boolean, m: InoriModel, enabled: Boolean, state: RoleOrderState, up: Boolean, down: Boolean, dragging: MutableIntState,
    onRank: (Int) -> Unit, ids: List<Int>, position: Int, isCurrent: () -> Boolean, scope: CoroutineScope, submit: suspend (JSONObject) -> Unit,
    onSaved: (JSONObject) -> Unit, onUnconfirmed: (String) -> Unit,
): CustomAccessibilityAction =
    if (managed && up) CustomAccessibilityAction(m.t("上移身份组", "Move role up")) {
        // The handler is built and run at once. enabled is combined with the no-drag check that
        // also guards the edit button, and the action reports true in either case.
        RoleOrderMoveUpClick(state, role, ids, position, enabled && dragging.intValue == 0, isCurrent, scope, submit, onSaved, onUnconfirmed, m)(); true
    } else CustomAccessibilityAction(m.t("调整等级", "Set level")) { onRank(id(role)); true }
