/*
 * Ends push-to-talk when the owning disposable effect is disposed.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

internal class ReleaseToTalkOnDispose(
    private val m: InoriModel,
) : DisposableEffectResult {
    override fun dispose() = m.releaseToTalk()
}
