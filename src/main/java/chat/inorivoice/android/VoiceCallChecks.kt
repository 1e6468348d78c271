/*
 * The checks and state changes the voice page's controls share: whether a call named by channel,
 * account and selection revision is still the live one, and the expanded and focus state of the
 * controls' options deck.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** True while the model is still signed in to that account and in that call. */
internal fun isVoiceCurrent(m: InoriModel, channel: Int, account: Long, revision: Long): Boolean =
    m.loggedIn && channel > 0 && m.accountGeneration == account && m.voiceSelectionRevision == revision && m.voiceChannel == channel

internal fun isVoicePageCurrent(m: InoriModel, channel: Int, account: Long, revision: Long): Boolean =
    isVoiceCurrent(m, channel, account, revision)

internal fun voiceMiniBarCurrent(m: InoriModel, channel: Int, revision: Long, account: Long): Boolean =
    isVoiceCurrent(m, channel, account, revision)

internal fun isVoicePageExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

internal fun voicePageControlsExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

internal fun setVoicePageControlsOptionsFocused(optionsFocused: MutableState<Boolean>, focused: Boolean) {
    optionsFocused.value = focused
}

/**
 * Opens or closes the options deck of a page that is still current; closing while the options
 * held focus moves focus back to the handle first.
 */
internal fun setVoicePageExpanded(
    handleFocus: FocusRequester,
    m: InoriModel,
    channel: Int,
    account: Long,
    revision: Long,
    expandedDelegate: MutableState<Boolean>,
    optionsFocusedDelegate: MutableState<Boolean>,
    expanded: Boolean,
) {
    if (!isVoicePageCurrent(m, channel, account, revision) || expandedDelegate.value == expanded) return
    if (!expanded && optionsFocusedDelegate.value) handleFocus.requestFocus()
    expandedDelegate.value = expanded
}

/** Marks the camera button busy while a permission prompt for it is open. */
internal fun setVoiceCameraPending(pending: MutableState<Boolean>, request: MediaPermissionContext?) {
    pending.value = request != null
}
