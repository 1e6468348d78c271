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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment

internal class DiscussionMemberRow(
    private val items: List<*>,
    private val selected: MutableState<Set<Int>>,
    private val model: InoriModel,
    private val busy: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, itemComposition: Int) {
        var composition = itemComposition
        val safeComposer = composer
        var changed = composition
        // Skip recomposition when neither the scope nor the index changed.
        if ((composition and 0x6) == 0) changed = changed or if (safeComposer.changed(item)) 0x4 else 0x2
        if ((composition and 0x30) == 0) changed = changed or if (safeComposer.changed(index)) 0x20 else 0x10
        if (!safeComposer.shouldExecute((changed and 0x93) != 0x92, changed and 0x1)) {
            safeComposer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // Items must be Int, and any other type makes this cast throw.
        val identity = items[index] as Int
        safeComposer.startReplaceGroup(509838012)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With 49 selected, an unchecked row is disabled, while checked rows stay enabled so
            // members can still be removed.
            val checked = identity in selected.value
            // Unchecked members can only be added while fewer than 49 are selected.
            val enabled = !busy.value && (identity in selected.value || selected.value.size < 49)
            safeComposer.startReplaceGroup(-1633490746)
            // The toggle captures only selected and identity, so it is rebuilt when the row shows
            // a different member.
            val toggleInvalid = safeComposer.changed(selected) or safeComposer.changed(identity)
            val rememberedToggle = safeComposer.rememberedValue()
            val toggle = if (toggleInvalid || rememberedToggle === Composer.Empty) {
                { isChecked: Boolean ->
                    selected.value = if (isChecked) {
                        // Adding an identity that is already present, or removing one that is
                        // absent, leaves the set's contents unchanged.
                        selected.value + identity
                    } else {
                        selected.value - identity
                    }
                }.also { safeComposer.updateRememberedValue(it) }
            } else {
                rememberedToggle
            } as (Boolean) -> Unit
            safeComposer.endReplaceGroup()
            Checkbox(checked = checked, onCheckedChange = toggle, enabled = enabled)
            // The displayed name comes from the model for each identity.
            Text(model.name(identity))
        }
        safeComposer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
