package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Acts as the row content function for a lazy list, called with the item scope and the row index.
 * The three mutable states carry drag state shared across rows: dragging holds the id of the
 * dragged row, with 0 meaning no drag is in progress; target holds the row the drop would land
 * next to; after tells whether the drop goes below that row.
 */
internal class RoleOrderListItem(
    private val items: List<JSONObject>,
    private val managementAllowed: Boolean,
    private val state: RoleOrderState,
    private val enabled: Boolean,
    private val model: InoriModel,
    private val onRank: (Int) -> Unit,
    private val isCurrent: () -> Boolean,
    private val scope: CoroutineScope,
    private val submit: suspend (JSONObject) -> Unit,
    private val onSaved: (JSONObject) -> Unit,
    private val onUnconfirmed: (String) -> Unit,
    private val dragging: MutableIntState,
    private val target: MutableIntState,
    private val after: MutableState<Boolean>,
    private val onEdit: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val ownerManaged = managementAllowed && state.editable(item)
        val ids = state.editableRows.map(::id)
        // Position is counted only among editable rows, so it is -1 when this item is not one of
        // them.
        val position = ids.indexOf(id(item))
        // Reordering is blocked while a save runs or while any row is being dragged, and for rows
        // this user cannot manage.
        val interactive = enabled && state.canReorder && !state.saving && dragging.intValue == 0 && ownerManaged
        val canMoveUp = interactive && position > 0
        // With three editable rows, lastIndex is 2. Position 0 allows only down, position 2 allows
        // only up, and position -1 allows neither, because the check needs position >= 0.
        val canMoveDown = interactive && position >= 0 && position < ids.lastIndex
        Column(
            modifier = Modifier.semantics {
                // Exposes the same move choices as accessibility actions, so the ordering can be
                // changed without dragging.
                customActions = listOf(
                    RoleOrderRankAction(
                        item, ownerManaged, model, enabled, state, canMoveUp, canMoveDown,
                        dragging, onRank, ids, position, isCurrent, scope, submit, onSaved, onUnconfirmed
                    )
                )
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Drop indicator shown above or below the row currently targeted while dragging.
            if (dragging.intValue != 0 && target.intValue == id(item) && !after.value) {
                HorizontalDivider(thickness = 2.dp, color = MaterialTheme.colorScheme.primary)
            }
            // The trailing slot gets the same move flags, ids and position as the semantics
            // action, so buttons and accessibility agree.
            ListItem(
                headlineContent = { RoleOrderHeadline(item, this)() },
                supportingContent = { RoleOrderSupporting(model, item)() },
                leadingContent = { RoleOrderLevelIcon(ownerManaged, model)() },
                trailingContent = {
                    RoleOrderTrailing(
                        ownerManaged, enabled, isCurrent, scope, state, submit, onSaved, onUnconfirmed,
                        model, item, ids, position, canMoveUp, canMoveDown, onEdit, dragging
                    )()
                },
                colors = ListItemDefaults.colors(
                    containerColor = if (dragging.intValue == id(item)) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    },
                ),
            )
            // This mirrors the divider above the row, but is drawn when after is true, placing the
            // marker below the target row.
            if (dragging.intValue != 0 && target.intValue == id(item) && after.value) {
                HorizontalDivider(thickness = 2.dp, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
