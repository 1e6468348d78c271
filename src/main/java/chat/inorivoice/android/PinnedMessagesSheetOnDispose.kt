/*
 * Wraps a plain callback as a DisposableEffectResult and runs it when the effect is disposed.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

class PinnedMessagesSheetOnDispose(
    private val onDisposeEffect: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
