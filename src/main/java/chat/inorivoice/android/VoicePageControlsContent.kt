/*
 * Builds the control panel of a voice page. It shows advanced sharing status, an options handle, a
 * collapsible deck of secondary options, an optional push-to-talk button and a row of primary
 * actions. The page identity (channel, account, revision) is checked by isVoicePageCurrent before
 * each action, so callbacks kept from an older page do nothing. The `expanded` and
 * `optionsFocused` states are shared: the handle's handler changes them, and the deck reads
 * `expanded` while laying out and writes its focus back.
 */
package chat.inorivoice.android

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Callers construct the class and then call it like a composable through invoke.
 */
internal class VoicePageControlsContent(
    private val model: InoriModel,
    private val watching: Boolean,
    private val handleFocus: FocusRequester,
    private val channel: Int,
    private val account: Long,
    private val revision: Long,
    private val panelHeight: Dp,
    private val expanded: MutableState<Boolean>,
    private val optionsFocused: MutableState<Boolean>,
    private val watchedRecording: @Composable () -> Unit,
    private val toggleCamera: suspend (Long) -> Unit,
) {
    @Composable
    operator fun invoke() {
    Column {
        model.voice.advancedPublishingStatus?.let { status ->
            val stats = status.stats
            val preference = status.preference
            // Keying on status as well as page identity rebuilds the lambda when the publishing
            // status changes, so updateAdvancedSharing always receives the current status.
            val applyPreference = remember(model, channel, account, revision, status) {
                { adjusted: ScreenSharePreference ->
                    if (isVoicePageCurrent(model, channel, account, revision)) {
                        // updateAdvancedSharing is only evaluated after the page check passes, and
                        // it runs through model.run under a localized label.
                        model.run(
                            model.t("更新高级共享设置", "Update advanced sharing settings")
                        ) { updateScreenSharePreference(model, status, adjusted) }
                    }
                }
            }
            AdvancedScreenStatus(
                model,
                stats,
                sending = true,
                preference = preference,
                onPreferenceChange = applyPreference
            )
        }
        // Watching stats are shown only while watching, even if the model still holds them.
        if (watching) {
            model.voice.advancedWatchingStats?.let { stats ->
                AdvancedScreenStatus(model, stats, sending = false)
            }
        }
        val optionsOpen = voicePageControlsExpanded(expanded)
        // The handle takes the expanded value read at composition, while the deck below rereads it
        // inside its layout and semantics blocks.
        VoiceOptionsHandle(
            model,
            optionsOpen,
            Modifier.focusRequester(handleFocus),
            remember(model, channel, account, revision) {
                // The two MutableState objects are captured by reference, so they are left out of
                // the remember keys; the handler still sees their current values.
                VoicePageControlsExpandChange(
                    handleFocus,
                    model,
                    channel,
                    account,
                    revision,
                    expanded,
                    optionsFocused
                )
            }
        )
        val collapsibleOptions = Modifier
            .fillMaxWidth()
            .then(if (LocalReducedMotion.current) Modifier else Modifier.animateContentSize())
            .layout { measurable, constraints ->
                if (voicePageControlsExpanded(expanded)) {
                    // When expanded, the options are measured with the incoming constraints and
                    // placed at the origin at their own size.
                    val placeable = measurable.measure(constraints)
                    layout(placeable.width, placeable.height) {
                        placeable.placeRelative(0, 0)
                    }
                } else {
                    // When collapsed, the child is never measured or placed, and the deck reports
                    // zero height at the minimum width. For example, with minWidth 0 it takes no
                    // space at all, while animateContentSize smooths the change.
                    layout(constraints.minWidth, 0) {}
                }
            }
            .then(
                if (voicePageControlsExpanded(expanded)) {
                    Modifier.testTag("voice-room-options")
                } else {
                    // Collapsed options are removed from the accessibility tree, and the test tag
                    // exists only while the deck is open.
                    Modifier.clearAndSetSemantics {}
                }
            )
            .onFocusChanged { focus -> setVoicePageControlsOptionsFocused(optionsFocused, focus.hasFocus) }
            .focusGroup()
            .heightIn(max = panelHeight)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp)
        Column(collapsibleOptions) {
            VoiceOption(
                if (model.deafened) InoriIcons.volumeOff else InoriIcons.headphones,
                model.t(if (model.deafened) "打开耳机" else "关闭耳机", if (model.deafened) "Undeafen" else "Deafen"),
                selected = model.deafened,
                onClick = remember(model, channel, account, revision) {
                    {
                        // The deafen toggle does nothing once the page identity no longer matches.
                        if (isVoicePageCurrent(model, channel, account, revision)) model.toggleDeafen()
                    }
                }
            )
            VoiceParticipantVolumes(model)
            if (watching) {
                val screen = model.voice.watchedAdvancedScreen
                // Without screen details the shared sound control is still offered.
                if (screen == null || screen.hasAudio) SharedSoundButton(model, model.screenOwner, compact = true)
            }
            // The channel tools button is offered only when not watching someone else's screen.
            if (!watching) ChannelToolsButton(model)
            LocalVoiceRecordingButton(model)
            if (watching) {
                watchedRecording()
            } else {
                // A local screen recording button appears only when this client has a shared
                // video, and it is given a 16:9 ratio.
                model.voice.localSharedVideo?.let { video ->
                    LocalScreenRecordingButton(model, video, 16f / 9f)
                }
            }
        }
        // Push-to-talk is shown centered, outside the collapsible deck, so it stays visible when
        // the options are collapsed.
        if (model.ptt.enabled) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { PushToTalkButton(model) }
        }
        // Primary actions stay visible when the optional secondary deck is collapsed.
        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 6.dp)
                .testTag("voice-room-primary-actions"),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) { VoicePageControlsFlowRowContent(model, channel, account, revision, toggleCamera, watching)() }
    }
    }
}
