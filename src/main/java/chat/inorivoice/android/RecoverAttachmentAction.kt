/*
 * Binds one attachment of one message to recoverAttachment as a no-argument callback.
 * autoRefreshedAttachments is a plain Set captured at build time. refreshingAttachments is passed
 * as the MutableState itself, so the call sees its value when it runs.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class RecoverAttachmentAction(
    private val message: JSONObject,
    private val attachment: JSONObject,
    private val autoRefreshedAttachments: MutableSet<Int>,
    private val messageActions: MessageCollectionSurface,
    private val model: InoriModel,
    private val refreshingAttachments: MutableState<Set<Int>>,
    private val selected: MutableState<JSONObject?>,
): () -> Unit {
    override fun invoke() {
        recoverAttachment(
            autoRefreshedAttachments,
            messageActions,
            model,
            refreshingAttachments,
            selected,
            message,
            attachment,
        )
    }
}
