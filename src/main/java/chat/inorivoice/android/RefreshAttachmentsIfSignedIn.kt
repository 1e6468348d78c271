/*
 * Refreshes the message's current attachments only when the given attachment has an access token.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshAttachmentsIfSignedIn(
    attachment: JSONObject,
    message: JSONObject,
    model: InoriModel,
    messageActions: MessageCollectionSurface,
    refreshingAttachments: MutableState<Set<Int>>,
) {
    // Because isNotBlank is used, a whitespace-only token counts as missing and skips the refresh.
    if (attachment.s("_accessToken").isNotBlank()) {
        refreshCurrentAttachments(model, messageActions, refreshingAttachments, message)
    }
}
