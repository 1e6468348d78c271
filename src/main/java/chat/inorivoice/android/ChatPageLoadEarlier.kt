/*
 * Loads earlier messages through the model and always clears loadingEarlier, even when loading
 * throws.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

internal suspend fun chatPageLoadEarlier(
    model: InoriModel,
    loadingEarlier: MutableState<Boolean>,
) {
    try {
        model.loadMessages(before = true)
    } finally {
        loadingEarlier.value = false
    }
}
