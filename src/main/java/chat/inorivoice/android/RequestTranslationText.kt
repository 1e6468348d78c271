/*
 * Captures the inputs for one message's translation request, so it can be run later as a
 * no-argument action that returns requestTranslationCurrent's Boolean result.
 */
package chat.inorivoice.android

import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

private class RequestTranslationText(
    private val message: JSONObject,
    private val model: InoriModel,
    private val source: String,
    private val messageActions: MessageCollectionSurface,
    private val revision: Long,
    private val translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    private val id: Int,
    private val request: InlineMessageTranslation,
) : () -> Boolean {
    /**
     * Each call forwards the captured values unchanged. The translations map is shared by
     * reference, so each call sees its current contents.
     */
    override fun invoke(): Boolean =
        requestTranslationCurrent(
            message,
            model,
            source,
            messageActions,
            revision,
            translations,
            id,
            request,
        )
}
