/*
 * When the disposable effect is disposed, cancels every translation job still held; entries
 * without a job are skipped and the map is not changed.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap

class TranslationJobsDisposable(private val translations: SnapshotStateMap<*, InlineMessageTranslation>) : DisposableEffectResult {
    override fun dispose() {
        val values = this.translations.values
        for (translation in values) {
            translation.job?.cancel()
        }
    }
}
