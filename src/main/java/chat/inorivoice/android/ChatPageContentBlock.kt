/*
 * Shows the chat page content inside a block keyed by the model's account generation. It passes a
 * forward callback that marks a message as being forwarded only when ownsForward accepts the
 * selected surface, model, channel and thread.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
private fun ChatPageContentBlock(
    model: InoriModel,
    forwardOwner: MessageCollectionSurface,
    channel: Int,
    thread: Int?,
    forwarding: MutableState<JSONObject?>,
) {
    // Rebuilds the content whenever the account generation changes
    key(model.accountGeneration) {
        ChatPageContent(
            model = model,
            onForward = remember(forwardOwner, model, channel, thread, forwarding) {
                { message: JSONObject ->
                    if (
                        ownsForward(
                            selected = forwardOwner,
                            owner = model,
                            channel = channel,
                            thread = thread,
                        )
                    ) {
                        forwarding.value = message
                    }
                }
            },
        )
    }
}
