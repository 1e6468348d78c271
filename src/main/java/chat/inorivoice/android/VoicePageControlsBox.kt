/*
 * Lays out the voice call dock inside a BoxWithConstraints (VoicePageControls, at the end, is the
 * voice page's entry). It derives a compact height from the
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
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // 48% of the box's maximum height, e.g. 800 dp gives 384 dp, recomputed each time this
        // body runs.
        val compactHeight = scope.maxHeight * 0.48f
        // Only a new model instance or a changed channel, account or revision rebuilds the
        // handler; the state holders and focus requester stay those captured when it was built.
        // Escape collapses the expanded dock.
        val preKeyHandler = remember(m, channel, account, revision) {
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
        // As a preview handler, the key callback sees events before the dock's focused children
        // do.
        VoiceCallDock(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .testTag("voice-room-dock")
                .onPreviewKeyEvent(preKeyHandler),
        ) {
            VoicePageControlsContent(
                model = m,
                watching = watching,
                handleFocus = handleFocus,
                channel = channel,
                account = account,
                revision = revision,
                panelHeight = compactHeight,
                expanded = expandedDelegate,
                optionsFocused = optionsFocusedDelegate,
                watchedRecording = watchedRecording,
                toggleCamera = toggleCamera,
            )()
        }
    }
}

/**
 * The call controls of the voice page: the dock with its options deck and primary actions, keyed
 * on the account, the voice selection and the channel so that a new session starts collapsed.
 * watching is set while a shared screen is shown, in or out of full screen.
 */
@Composable
fun VoicePageControls(
    m: InoriModel,
    fullscreenReceive: Boolean,
    watchedRecording: @Composable () -> Unit = {},
) {
    val account = m.accountGeneration
    val revision = m.voiceSelectionRevision
    val channel = m.voiceChannel
    key(account, revision, channel) {
        val expanded = remember { mutableStateOf(false) }
        val optionsFocused = remember { mutableStateOf(false) }
        val handleFocus = remember { FocusRequester() }
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            VoicePageControlsBox(m, channel, account, revision, expanded, handleFocus, optionsFocused, fullscreenReceive || m.voice.video != null, watchedRecording) { m.voice.toggleCamera(it) }(this)
        }
    }
}
