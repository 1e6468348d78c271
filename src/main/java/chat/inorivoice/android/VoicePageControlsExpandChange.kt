/*
 * Turns setVoicePageExpanded into a one-argument Boolean callback: the constructor captures the
 * focus requester, the model, the call identity (channel, account, revision) and both state
 * holders, and each invoke passes all of them along with the new expanded value.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class VoicePageControlsExpandChange(
    private val handleFocus: FocusRequester,
    private val m: InoriModel,
    private val channel: Int,
    private val account: Long,
    private val revision: Long,
    private val expandedDelegate: MutableState<Boolean>,
    private val optionsFocusedDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        setVoicePageExpanded(
            handleFocus = handleFocus,
            m = m,
            channel = channel,
            account = account,
            revision = revision,
            expandedDelegate = expandedDelegate,
            optionsFocusedDelegate = optionsFocusedDelegate,
            expanded = expanded,
        )
    }
}
