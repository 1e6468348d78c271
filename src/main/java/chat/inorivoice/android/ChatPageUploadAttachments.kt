/*
 * Uploads the pending attachment URIs one by one and collects the returned URLs, then sends them
 * with model.send. Before each upload and again before sending, canContinueUpload compares the
 * model with the account and composer snapshot taken at the start. If that check fails, the
 * function returns without sending. The finally block always clears the uploading flag, whether
 * the function returns early, finishes or throws.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun chatPageUploadAttachments(
    pending: List<Uri>,
    model: InoriModel,
    context: Context,
    hiddenAttachments: Map<Uri, Boolean>,
    uploadToken: String,
    uploadAccount: Long,
    originalEdit: JSONObject?,
    target: Int,
    originalText: String,
    originalMentions: List<Mention>,
    originalThread: JSONObject?,
    originalReply: JSONObject?,
    originalReplyRevision: Int,
    originalReplyMention: Boolean,
    creatingPost: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
) {
    try {
        val urls = mutableListOf<String>()
        for (uri in pending) {
            // The check is repeated for each file because every upload suspends, so the account or
            // draft can change in between.
            if (!canContinueUpload(
                    model,
                    uploadAccount,
                    originalEdit,
                    target,
                    originalText,
                    originalMentions,
                    originalThread,
                    originalReply,
                    originalReplyRevision,
                    originalReplyMention,
                )
            ) {
                return
            }
            urls.add(
                context.uploadDocument(
                    model.rpc,
                    uri,
                    hiddenAttachments[uri],
                    uploadToken,
                ),
            )
        }
        if (
            !canContinueUpload(
                model,
                uploadAccount,
                originalEdit,
                target,
                originalText,
                originalMentions,
                originalThread,
                originalReply,
                originalReplyRevision,
                originalReplyMention,
            )
        ) return
        // Only the callback passed to send removes the uploaded URIs and their spoiler entries for
        // this target and clears creatingPost. An early return leaves them pending.
        model.send(urls) {
            model.attachments[target] = (model.attachments[target] ?: emptyList()) - pending.toSet()
            pending.forEach { model.attachmentSpoilers.remove(target to it) }
            creatingPost.value = false
        }
    } finally {
        uploading.value = false
    }
}
