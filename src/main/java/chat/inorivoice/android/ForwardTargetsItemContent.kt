/*
 * Renders one selectable forward-target row. The whole row is the toggle, backed by a remembered
 * ToggleTargetAction, and the Checkbox only mirrors the selection. Selection is read from
 * state.targets on every recomposition. Rows whose parentMessageId is 0 can also show a button
 * that runs CreateDirectoryAction with directoryChannel.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class ForwardTargetsItemContent(
    private val items: List<Any?>,
    private val state: ForwardState,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean,
    private val m: InoriModel,
    private val directoryChannel: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val target = items[index] as ForwardTarget
        // Compares by key, so a different instance with the same key still counts as selected.
        val selected = state.targets.any { it.key == target.key }
        val row = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        // At most five targets may be selected at once
        val enabled = selected || state.targets.size < 5
        // Rebuilt only when one of these inputs changes, so the toggle callback stays stable
        // across recompositions.
        val toggleTarget = remember(surface, stillCurrent, state, target) {
            ToggleTargetAction(state, target, surface, stillCurrent)
        }
        Row(
            modifier = row.toggleable(
                value = selected,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = toggleTarget,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange null the checkbox takes no clicks itself; the surrounding
            // toggleable row handles them.
            Checkbox(
                checked = selected,
                onCheckedChange = null,
                enabled = selected || state.targets.size < 5,
            )
            Text(
                target.name,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            if (target.parentMessageId == 0 && m.threadDirectorySupported) {
                // Unlike the checkbox, this ignores whether the target is selected: at five
                // selections the button is disabled on every row.
                val canCreate = state.targets.size < 5
                val createDirectory = remember(surface, stillCurrent, target) {
                    SelectChannelAction(directoryChannel, target, surface, stillCurrent)
                }
                TextButton(
                    onClick = createDirectory,
                    enabled = canCreate,
                ) { DirectoryButtonLabel(m) }
            }
        }
    }
}
