/*
 * Packages a translation request for one message as a callback. It forwards the model, the shared
 * translations map, translationScope, the collection surface and the selected state to
 * requestTranslation.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class RequestTranslationAction(
    private val message: JSONObject,
    private val translation: InlineMessageTranslation,
    private val model: InoriModel,
    private val translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    private val translationScope: CoroutineScope,
    private val messageActions: MessageCollectionSurface,
    private val selected: MutableState<JSONObject?>,
): () -> Unit {
    override fun invoke() {
        requestTranslation(
            model,
            translations,
            translationScope,
            messageActions,
            selected,
            message,
            translation.target,
        )
    }
}
