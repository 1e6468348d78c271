/*
 * Returns a dismiss callback that clears confirmation only while it still equals pending, so a
 * later replacement is left alone.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

private fun groupConfirmationDismiss(
    pending: GroupConfirmation,
    confirmation: MutableState<GroupConfirmation?>,
): () -> Unit {
    fun dismiss() {
        if (confirmation.value == pending) confirmation.value = null
    }
    return ::dismiss
}
