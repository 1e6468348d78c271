/*
 * Cleans up a channel tool's effect by marking it disposed, cancelling its renderer job and
 * retiring the draft writer for this attempt only.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CompletableJob

internal class ChannelToolDisposable(
    private val rendererJob: CompletableJob,
    private val tool: chat.inorivoice.android.ChannelToolOpening,
    private val attempt: Int,
    private val disposed: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.value = true
        rendererJob.cancel()
        tool.retireDraftWriter(attempt)
    }
}
