/*
 * Compose effect cleanup that hands the held watch to m.unwatchAttachmentSource on dispose; a null
 * watch does nothing.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

internal class SaveAttachmentWatchDisposable(
    private val source: MessageChangeJournal.AttachmentWatch?,
    private val m: InoriModel,
) : DisposableEffectResult {
    override fun dispose() {
        source?.let(m::unwatchAttachmentSource)
    }
}
