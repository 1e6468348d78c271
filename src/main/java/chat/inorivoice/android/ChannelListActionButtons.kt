/*
 * Draws the two buttons of a channel action dialog. Cancel clears actionChannelState without any
 * check. Confirm goes through onActionClick, which first compares the captured community, access
 * revision, channel identity and open count against live state. Only if all of them still match
 * does it close the dialog and mark the channel read.
 */
package chat.inorivoice.android

import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ChannelListActionButtons(
    private val actionChannelState: MutableState<JSONObject?>,
    private val active: Boolean,
    private val owner: MessageCollectionSurface,
    private val model: InoriModel,
    private val community: Int,
    private val accessRevision: Long,
    private val channel: JSONObject,
    private val opened: Int,
    private val actionRevisionState: MutableIntState,
) {
   @Composable
   operator fun invoke() {
      // Cancel needs no staleness guard because it only closes the dialog.
      TextButton(onClick = { actionChannelState.value = null }) {
         ChannelListFirstLabel(model)()
      }
      Button(onClick = {
         onActionClick(active, owner, model, community, accessRevision, channel, opened, actionChannelState, actionRevisionState)
      }) {
         ChannelListSecondLabel(model)()
      }
   }
}

private fun onActionClick(
   active: Boolean,
   owner: MessageCollectionSurface,
   model: InoriModel,
   community: Int,
   accessRevision: Long,
   channel: JSONObject,
   opened: Int,
   actionChannelState: MutableState<JSONObject?>,
   actionRevisionState: MutableIntState,
) {
   // Only act while the dialog still belongs to the same channel, community and access state.
   if (active && owner.current() && model.community == community && model.pollAccessRevision == accessRevision && actionChannelState.value === channel && actionRevisionState.intValue == opened) {
      // Clearing the dialog state first means a repeated tap finds actionChannelState no longer
      // identical to channel, so markChannelRead is not called twice.
      actionChannelState.value = null
      model.run {
         model.markChannelRead(owner, community, accessRevision, channel)
      }
   }
}
