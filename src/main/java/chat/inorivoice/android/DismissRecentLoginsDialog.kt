/*
 * Wraps the recent-logins dismissal as a no-argument callback that forwards its surface, close
 * action and revision state to recentLoginsDialogDismiss.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

private class DismissRecentLoginsDialog(
    private val surface: MessageCollectionSurface?,
    private val close: () -> Unit,
    private val requestRevision: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        recentLoginsDialogDismiss(surface, close, requestRevision)
    }
}
