/*
 * Compose disposable-effect result whose dispose passes the held pending-camera state and null to
 * setVoiceCameraPending.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceCameraButtonDispose(
    private val pendingDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    // Clears the pending camera state when the effect leaves the composition.
    override fun dispose() = setVoiceCameraPending(pendingDelegate, null)
}
