/*
 * Disposal result that runs both callbacks, unsubscribe first and then unsubscribeAttachments,
 * when its effect leaves composition.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

private class SearchDisposeHandle(
    private val unsubscribe: () -> Unit,
    private val unsubscribeAttachments: () -> Unit,
    ) :
    DisposableEffectResult {
    override fun dispose() {
        unsubscribe(); unsubscribeAttachments()
    }
}
