/*
 * Binds openMessageActions to one message, the model, the collection surface and the
 * selected-message state as a no-argument callback.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class MessageActionsOpener(
    private val message: JSONObject,
    private val model: InoriModel,
    private val messageActions: MessageCollectionSurface,
    private val selected: MutableState<JSONObject?>,
): () -> Unit {
    override fun invoke() {
        openMessageActions(message, model, messageActions, selected)
    }
}
