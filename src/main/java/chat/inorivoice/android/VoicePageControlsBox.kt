/*
 * Lays out the voice call dock inside a BoxWithConstraints. It derives a compact height from the
 * box's maximum height, builds a cached preview key handler, and composes VoiceCallDock with width
 * capped at 640 dp, padding, a test tag and that handler. The dock's content is
 * VoicePageControlsContent, which receives the model, the call identity, both state holders, the
 * focus requester, the watching flag, the recorded-view composable and the camera toggle given to
 * this class. Collapsing through Escape goes through setVoicePageExpanded with the same focus
 * requester and state holders the content receives.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class VoicePageControlsBox(
    private val m: InoriModel,
    private val channel: Int,
    private val account: Long,
    private val revision: Long,
    private val expandedDelegate: MutableState<Boolean>,
    private val handleFocus: FocusRequester,
    private val optionsFocusedDelegate: MutableState<Boolean>,
    private val watching: Boolean,
    private val watchedRecording: @Composable () -> Unit,
    private val toggleCamera: suspend (Long) -> Unit,
) : (BoxWithConstraintsScope, Composer, Int) -> Unit {
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, i: Int) {
        var changed = i
        // When the caller has not supplied the scope's change status, it is computed here by
        // asking the composer whether scope changed, and merged into the flags.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // Skipping relies on that merged value, so an unchanged scope while the composer is
        // skipping leaves the dock as it was.
        if ((changed and 0x13) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -365948551,
                changed,
                -1,
                "chat.inorivoice.android.VoicePageControls.<anonymous>.<anonymous> (VoiceCallDock.kt:96)",
            )
        }
        // 48% of the box's maximum height, e.g. 800 dp gives 384 dp, recomputed each time this
        // body runs.
        val compactHeight = scope.maxHeight * 0.48f
        // These locals shadow the fields, so the cached key handler captures the values
        // themselves.
        val m = m
        val channel = channel
        val account = account
        val revision = revision
        val expandedDelegate = expandedDelegate
        val handleFocus = handleFocus
        val optionsFocusedDelegate = optionsFocusedDelegate
        // Only a new model instance or a changed channel, account or revision rebuilds the
        // handler; the state holders and focus requester stay those captured when it was built.
        composer.startReplaceGroup(-1224400529)
        // Escape collapses the expanded dock.
        val preKeyHandler = composer.cache(
            composer.changedInstance(m) or composer.changed(channel) or composer.changed(account) or composer.changed(revision),
        ) {
            { event: KeyEvent ->
                if (isVoicePageExpanded(expandedDelegate) && event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                    // Collapsing calls setVoicePageExpanded, the same call
                    // VoicePageControlsExpandChange makes, with expanded forced to false.
                    setVoicePageExpanded(
                        handleFocus = handleFocus,
                        m = m,
                        channel = channel,
                        account = account,
                        revision = revision,
                        expandedDelegate = expandedDelegate,
                        optionsFocusedDelegate = optionsFocusedDelegate,
                        expanded = false,
                    )
                    // Returning true consumes the Escape key-down in the preview pass, so the
                    // dock's children never receive it.
                    true
                } else {
                    // Any other key, a key-up, or Escape while collapsed passes on unconsumed.
                    false
                }
            }
        }
        composer.endReplaceGroup()
        // As a preview handler, the key callback sees events before the dock's focused children
        // do.
        VoiceCallDock(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .testTag("voice-room-dock")
                .onPreviewKeyEvent(preKeyHandler),
            content = rememberComposableLambda(
                381622128,
                true,
                VoicePageControlsContent(
                    m = this@VoicePageControlsBox.m,
                    watching = watching,
                    handleFocus = handleFocus,
                    channel = channel,
                    account = account,
                    revision = revision,
                    compactHeight = compactHeight,
                    expandedDelegate = expandedDelegate,
                    optionsFocusedDelegate = optionsFocusedDelegate,
                    watchedRecording = watchedRecording,
                    toggleCamera = toggleCamera,
                ),
                composer,
                54,
            ),
            composer = composer,
            changed = 48,
        )
        // Ends the trace section while tracing is active.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
