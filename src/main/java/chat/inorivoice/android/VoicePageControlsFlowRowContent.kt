/*
 * Fills the flow row of voice controls in a fixed order: mic, output, camera, screen share, an
 * optional stop-watching button, then disconnect. Every callback that checks whether the call is
 * still current is remembered, keyed on the model instance and the channel,
 * account and revision values, so a new callback is built only when one of those changes. The mic
 * and disconnect buttons get separate callback objects that run the same isVoiceCurrent check. The
 * stop-watching button exists only while watching is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VoicePageControlsFlowRowContent(
    private val m: InoriModel,
    private val channel: Int,
    private val account: Long,
    private val revision: Long,
    private val toggleCamera: suspend (Long) -> Unit,
    private val watching: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Local copy of m, captured by the cached callbacks and the icon lambda below.
        val m = m
        // remember returns the stored callback unless the model instance or one of the three
        // values changed, so a revision going from 3 to 4 yields a fresh callback bound to 4.
        val micCurrent = remember(m, channel, account, revision) {
            VoiceMicCurrentCallback(
                m = m,
                channel = channel,
                account = account,
                revision = revision,
            )
        }
        // The mic button receives the cached callback, not a boolean, so the currency check runs
        // whenever the button calls it.
        VoiceMicButton(m, micCurrent)
        // Output and screen-share buttons take the model directly and a fixed 48 dp size, matching
        // the stop button.
        VoiceOutputButton(m, Modifier.size(48.dp), showRouteState = true)
        // Camera toggling is left to the toggleCamera suspend function passed into this class.
        VoiceCameraButton(m, toggleCamera)
        ScreenShareButton(
            m = m,
            modifier = Modifier.size(48.dp),
        )
        if (watching) {
            // Stops watching the shared screen only while this call is still the current one.
            val stopWatching = remember(m, channel, account, revision) {
                {
                    // Checked at click time, so a click that arrives after the call changed does
                    // nothing; screenOwner is read at that moment too.
                    if (isVoiceCurrent(m, channel, account, revision)) {
                        m.stopWatchingShare(m.screenOwner)
                    }
                }
            }
            // The icon content is built from VoicePageControlsStopIcon with the same model.
            FilledTonalIconButton(
                onClick = stopWatching,
                modifier = Modifier.size(48.dp),
            ) { VoicePageControlsStopIcon(m)() }
        }
        // A distinct VoiceDisconnectCurrentCallback instance with the same key as the first.
        val disconnectCurrent = remember(m, channel, account, revision) {
            VoiceDisconnectCurrentCallback(
                m = m,
                channel = channel,
                account = account,
                revision = revision,
            )
        }
        // Disconnect stays last in the row, after the optional stop button.
        VoiceDisconnectButton(m, disconnectCurrent)
    }
}
