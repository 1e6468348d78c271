/*
 * Renders each item, cast to JSONObject, as a full-width button. Its JsonTargetAction is
 * remembered per surface, stillCurrent and item, and it receives directoryChannel.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.json.JSONObject

internal class ForwardJsonItemContent(
    private val items: List<Any?>,
    private val state: ForwardState,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean,
    private val directoryChannel: MutableIntState,
    private val m: InoriModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as JSONObject
        // Disabled once five targets are selected, the same cap that limits the target rows.
        val canCreate = state.targets.size < 5
        val modifier = Modifier.fillMaxWidth()
        // state is not a key here, so the remembered action survives changes to the selection.
        val createTarget = remember(surface, stillCurrent, item) {
            SelectForumAction(directoryChannel, item, surface, stillCurrent)
        }
        TextButton(onClick = createTarget, modifier = modifier, enabled = canCreate) {
            JsonTargetLabel(m, item)
        }
    }
}
