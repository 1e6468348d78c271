/*
 * Renders one category filter chip per lazy-list index. The chip is selected when the item's id()
 * equals the shared category value, and a click is handled by ChannelEditorChipClick with that
 * same state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

private class ChannelEditorItemContent(
    private val items: List<Any?>,
    private val edit: ManagementEdit,
    private val category: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every item must be a JSONObject, or this cast throws.
        val item = items[i] as JSONObject
        val selected = category.intValue == item.id()
        // Chips stay disabled while the edit is busy or already committed.
        val enabled = !edit.busy && !edit.committed
        FilterChip(
            selected = selected,
            onClick = remember(category, item) { ChannelEditorChipClick(item, category) },
            label = { ChannelEditorChipLabel(item) },
            modifier = Modifier.padding(end = 6.dp),
            enabled = enabled,
        )
    }
}

/** Picks the chip's category. */
private class ChannelEditorChipClick(private val item: JSONObject, private val category: MutableIntState) : () -> Unit {
    override fun invoke() { category.intValue = item.id() }
}

@Composable
private fun ChannelEditorChipLabel(item: JSONObject) = Text(item.s("name"))
