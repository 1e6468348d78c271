/*
 * Cancels the inline translation this callback was created for.
 */
package chat.inorivoice.android

import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

private class CancelTranslationAction(
    private val translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    private val message: JSONObject,
    private val translation: InlineMessageTranslation,
): () -> Unit {
    override fun invoke() {
        // The identity check leaves a newer translation stored under the same message id
        // untouched. A null job is skipped through the safe call.
        if (translations[message.id()] === translation) translations.remove(message.id())?.job?.cancel()
    }
}
