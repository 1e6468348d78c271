/*
 * Fills the flow row of voice controls in a fixed order: mic, output, camera, screen share, an
 * optional stop-watching button, then disconnect. Every callback that checks whether the call is
 * still current is cached inside a replace group, keyed on the model instance and the channel,
 * account and revision values, so a new callback is built only when one of those changes. The mic
 * and disconnect buttons get separate callback objects that run the same isVoiceCurrent check. The
 * stop-watching button exists only while watching is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VoicePageControlsFlowRowContent(
    private val m: InoriModel,
    private val channel: Int,
    private val account: Long,
    private val revision: Long,
    private val toggleCamera: suspend (Long) -> Unit,
    private val watching: Boolean,
) : (FlowRowScope, Composer, Int) -> Unit {
    override fun invoke(scope: FlowRowScope, composer: Composer, i: Int) {
        // Returns before composing any button when the flags report no change and the composer is
        // skipping.
        if ((i and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                245581237,
                i,
                -1,
                "chat.inorivoice.android.VoicePageControls.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VoiceCallDock.kt:157)",
            )
        }
        // Local copy of m, captured by the cached callbacks and the icon lambda below.
        val m = m
        composer.startReplaceGroup(-1224400529)
        // cache returns the stored callback unless the key expression is true; changedInstance
        // compares m by identity and changed compares the three values, so a revision going from 3
        // to 4 yields a fresh callback bound to 4.
        val currentCallback0 = composer.cache(
            composer.changedInstance(m) or composer.changed(channel) or composer.changed(account) or composer.changed(revision),
        ) {
            VoiceMicCurrentCallback(
                m = m,
                channel = channel,
                account = account,
                revision = revision,
            )
        }
        composer.endReplaceGroup()
        // The mic button receives the cached callback, not a boolean, so the currency check runs
        // whenever the button calls it.
        VoiceMicButton(
            m = m,
            isCurrent = currentCallback0,
            composer = composer,
            changed = 0,
        )
        // Output and screen-share buttons take the model directly and a fixed 48 dp size, matching
        // the stop button.
        VoiceOutputButton(
            model = this@VoicePageControlsFlowRowContent.m,
            modifier = Modifier.size(48.dp),
            persistent = true,
            composer = composer,
            changed = 432,
        )
        // Camera toggling is left to the toggleCamera suspend function passed into this class.
        VoiceCameraButton(
            model = this@VoicePageControlsFlowRowContent.m,
            toggleCamera = toggleCamera,
            composer = composer,
            changed = 0,
        )
        ScreenShareButton(
            m = this@VoicePageControlsFlowRowContent.m,
            modifier = Modifier.size(48.dp),
            composer = composer,
            changed = 48,
        )
        // This group is opened whether or not watching is true, so the conditional button always
        // has a stable group around it.
        composer.startReplaceGroup(-219622800)
        if (watching) {
            val modifier0 = Modifier.size(48.dp)
            val m1 = m
            composer.startReplaceGroup(-1224400529)
            // Stops watching the shared screen only while this call is still the current one.
            val currentCallback1 = composer.cache(
                composer.changedInstance(m) or composer.changed(channel) or composer.changed(account) or composer.changed(revision),
            ) {
                {
                    // Checked at click time, so a click that arrives after the call changed does
                    // nothing; screenOwner is read at that moment too.
                    if (isVoiceCurrent(m1, channel, account, revision)) {
                        m1.stopWatchingShare(m1.screenOwner)
                    }
                }
            }
            composer.endReplaceGroup()
            // The icon content is remembered under its own key and built from
            // VoicePageControlsStopIcon with the same model.
            FilledTonalIconButton(
                onClick = currentCallback1,
                modifier = modifier0,
                content = rememberComposableLambda(
                    -1310643772,
                    true,
                    VoicePageControlsStopIcon(
                        m = m,
                    ),
                    composer,
                    54,
                ),
                composer = composer,
                changed = 0x180030,
            )
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1224400529)
        // Third cached callback, with the same key as the first but a distinct
        // VoiceDisconnectCurrentCallback instance.
        val currentCallback2 = composer.cache(
            composer.changedInstance(m) or composer.changed(channel) or composer.changed(account) or composer.changed(revision),
        ) {
            VoiceDisconnectCurrentCallback(
                m = m,
                channel = channel,
                account = account,
                revision = revision,
            )
        }
        composer.endReplaceGroup()
        // Disconnect stays last in the row, after the optional stop button.
        VoiceDisconnectButton(
            m = m,
            isCurrent = currentCallback2,
            composer = composer,
            changed = 0,
        )
        // Closes the trace section opened at the top while tracing is active.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
