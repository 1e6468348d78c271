/*
 * Shows the create-event button, which is disabled while state.busy is true. A click stores a new
 * EventDraft in draftState.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.CreateEventButton(
    state: CommunityEventsState,
    draftState: MutableState<EventDraft?>,
    m: InoriModel
) {
    val enabled = !state.busy
    val onCreate = remember(draftState, state) {
        {
            val draft = EventDraft()
            // Without permission for external events, the draft is fixed to a voice event in the
            // first channel whose canCreate is true. The call to first needs at least one such
            // channel and throws otherwise.
            if (!state.canCreateExternal) {
                draft.kind = "voice"
                draft.channelId = id(state.channels.first { it.optBoolean("canCreate") })
            }
            draftState.value = draft
        }
    }
    Button(onClick = onCreate, enabled = enabled) { CreateEventLabel(m) }
}
