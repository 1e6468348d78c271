/*
 * Renders one pinned-message row of a lazy list by casting the item at the given index to a
 * JSONObject record and showing it as a ListItem with a headline and supporting text. Clicking the
 * row runs a jump action built from the model, surface, channel, shared states and the sheet's
 * close callback. The optional trailing unpin action receives the shared mutable states, the unpin
 * flags and the generation and reload counters, so pin changes flow back into the sheet's state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class PinnedMessagesSheetItemContent(
    private val items: List<Any?>,
    private val model: InoriModel,
    private val surface: MessageCollectionSurface,
    private val channel: Int,
    private val denied: MutableState<Boolean>,
    private val rowsAccess: MutableLongState,
    private val rows: MutableState<List<JSONObject>>,
    private val close: () -> Unit,
    private val access: State<JSONObject?>,
    private val unpinning: MutableState<Boolean>,
    private val unpinFailed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val generation: MutableIntState,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a JSONObject, because any other value, including null, makes this
        // cast throw.
        val record = items[index] as JSONObject
        // The unpin action is only shown when the user may unpin in this channel.
        val unpin: (@Composable () -> Unit)? = if (canUnpin(model, channel)) {
            {
                // this.scope names the class's CoroutineScope, because the parameter called scope
                // here is the LazyItemScope.
                PinnedMessageUnpinAction(record, access, surface, model, channel, denied, rowsAccess, unpinning, rows, unpinFailed, this.scope, generation, reload)
            }
        } else {
            null
        }
        // The jump handler is kept across recompositions and rebuilt only when one of these keys
        // changes, such as a different record.
        val jump = remember(model, surface, channel, denied, rowsAccess, rows, record, close) {
            PinnedMessageJump(model, surface, channel, denied, rowsAccess, rows, record, close)
        }
        // The model picks between the Chinese and English label, which is used as the
        // accessibility label for the click.
        val jumpLabel = model.t("跳转到原消息", "Jump to original message")
        ListItem(
            headlineContent = {
                PinnedMessageHeadline(record, model)
            },
            supportingContent = {
                PinnedMessageSupport(model, record)
            },
            trailingContent = unpin,
            modifier = Modifier.clickable(role = Role.Button, onClickLabel = jumpLabel, onClick = jump),
        )
    }
}
