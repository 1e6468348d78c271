/*
 * Adds an accessibility click action, labelled with actionsLabel, that opens one message's
 * actions. It calls openMessageActions with the same arguments MessageActionsOpener uses, so both
 * entry points share one path.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import org.json.JSONObject

private class MessageActionsSemantics(
    private val actionsLabel: String,
    private val message: JSONObject,
    private val model: InoriModel,
    private val messageActions: MessageCollectionSurface,
    private val selected: MutableState<JSONObject?>,
): (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.onClick(label = actionsLabel) {
            openMessageActions(message, model, messageActions, selected)
            true
        }
    }
}
