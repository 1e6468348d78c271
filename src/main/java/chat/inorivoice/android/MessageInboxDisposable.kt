/*
 * Bundles two cleanup callbacks for Compose to run when a DisposableEffect is disposed.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

class MessageInboxDisposable(
    private val messages: () -> Unit,
    private val access: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs first; if it throws, access never runs.
        messages()
        access()
    }
}
