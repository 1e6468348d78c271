/*
 * Renders one discussion row in a lazy list, with the name filling the spare width and a text
 * button at the end. The button is enabled only when nothing is busy, the entry is not stale and
 * it has room for another member. Each click goes to a DiscussionItemClick built from the caller's
 * shared state holders, scope and callbacks, so the row keeps no state of its own.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * As a LazyItemScope extension it can only be called inside a lazy list item; most parameters pass
 * straight through to the click handler.
 */
@Composable
internal fun LazyItemScope.PrivateDiscussionItem(
    id: Int,
    model: InoriModel,
    stale: Boolean,
    members: List<Int>,
    busy: MutableState<Boolean>,
    surface: MessageCollectionSurface,
    channel: Int,
    failed: MutableState<Boolean>,
    scope: CoroutineScope,
    detailConflict: MutableState<Boolean>,
    directoryFresh: MutableState<Boolean>,
    failureMessage: MutableState<String>,
    directory: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    directoryAuthorization: MutableState<String>,
    detailAuthorization: MutableState<String>,
    accountAtOpen: Long,
    close: () -> Unit,
    committedRefresh: MutableState<CommittedRefresh?>,
    editName: MutableState<String>,
    selected: MutableState<Set<Int>>,
    selectionAdjusted: MutableState<Boolean>,
    deleteTarget: MutableState<Pair<Int, Int>?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the name all the width the button leaves, so the button stays at the
        // end of the row.
        Text(model.name(id), Modifier.weight(1f))
        // A discussion holds at most 50 members.
        val enabled = !busy.value && !stale && members.size < 50
        // remember reuses the handler across recompositions. Its keys are the state holders
        // themselves, not their values, so the handler is rebuilt only when a holder, callback,
        // scope or id is replaced. stale and members are not keys because they only set enabled.
        TextButton(
            enabled = enabled,
            onClick = remember(
                busy, surface, model, channel, failed, scope, detailConflict, directoryFresh,
                failureMessage, directory, detail, directoryAuthorization, detailAuthorization,
                accountAtOpen, close, committedRefresh, editName, selected, selectionAdjusted,
                deleteTarget, id,
            ) {
                DiscussionItemClick(
                    id = id,
                    model = model,
                    directoryFresh = directoryFresh,
                    directory = directory,
                    directoryAuthorization = directoryAuthorization,
                    detailAuthorization = detailAuthorization,
                    detailConflict = detailConflict,
                    accountAtOpen = accountAtOpen,
                    surface = surface,
                    close = close,
                    channel = channel,
                    editName = editName,
                    committedRefresh = committedRefresh,
                    detail = detail,
                    selected = selected,
                    selectionAdjusted = selectionAdjusted,
                    deleteTarget = deleteTarget,
                    failed = failed,
                    failureMessage = failureMessage,
                    scope = scope,
                    busy = busy,
                )
            },
            content = DiscussionItemLabel(model),
        )
    }
}
