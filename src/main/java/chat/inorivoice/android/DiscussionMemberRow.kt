/*
 * Renders one member row in a lazy list: a checkbox bound to a shared selection set, followed by
 * the member's name from the model. The list items are integer identities. Toggling writes a new
 * set into selected, which every row reads, so all rows see the updated count and limit.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

internal class DiscussionMemberRow(
    private val items: List<*>,
    private val selected: MutableState<Set<Int>>,
    private val model: InoriModel,
    private val busy: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // Items must be Int, and any other type makes this cast throw.
        val identity = items[index] as Int
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With 49 selected, an unchecked row is disabled, while checked rows stay enabled so
            // members can still be removed.
            val checked = identity in selected.value
            // Unchecked members can only be added while fewer than 49 are selected.
            val enabled = !busy.value && (identity in selected.value || selected.value.size < 49)
            // The toggle captures only selected and identity, so it is rebuilt when the row shows
            // a different member.
            val toggle = remember(selected, identity) {
                { isChecked: Boolean ->
                    selected.value = if (isChecked) {
                        // Adding an identity that is already present, or removing one that is
                        // absent, leaves the set's contents unchanged.
                        selected.value + identity
                    } else {
                        selected.value - identity
                    }
                }
            }
            Checkbox(checked = checked, onCheckedChange = toggle, enabled = enabled)
            // The displayed name comes from the model for each identity.
            Text(model.name(identity))
        }
    }
}
