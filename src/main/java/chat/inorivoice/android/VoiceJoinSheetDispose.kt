/*
 * Clears the join sheet's shared state when the disposable effect that returned this object is
 * disposed, closing the sheet and dropping any pending channel.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class VoiceJoinSheetDispose(
    private val openDelegate: MutableState<Boolean>,
    private val pendingChannelDelegate: MutableState<JSONObject?>
) : DisposableEffectResult {
    override fun dispose() {
        openDelegate.value = false
        pendingChannelDelegate.value = null
    }
}
