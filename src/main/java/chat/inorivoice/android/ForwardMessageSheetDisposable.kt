/*
 * Wraps two cleanup callbacks as a Compose DisposableEffect result, calling unsubscribe then
 * unsubscribeAccess on disposal.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

internal class ForwardMessageSheetDisposable(
    private val unsubscribe: () -> Unit,
    private val unsubscribeAccess: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        unsubscribe()
        unsubscribeAccess()
    }
}
