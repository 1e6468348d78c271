package chat.inorivoice.android

import androidx.compose.runtime.MutableState

/**
 * A no-argument callback that forwards closing the recent-logins dialog to
 * recentLoginsDialogDismiss with its captured surface, close action and revision.
 */
private class DismissRecentLogins(
    private val surface: MessageCollectionSurface,
    private val close: () -> Unit,
    private val requestRevision: MutableState<Long>,
) : () -> Unit {
    override fun invoke() = recentLoginsDialogDismiss(surface, close, requestRevision)
}
