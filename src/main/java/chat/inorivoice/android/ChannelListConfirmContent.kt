/*
 * Fills the body of a channel action dialog with an explanation line and a button that hands the
 * channel over to notification settings. When the channel has an openable link, it also shows a
 * button that copies its public link. Both click handlers repeat the mark-as-read guard, comparing
 * the captured community, access revision, channel identity and open count against live state. A
 * tap on a dialog that has since been replaced or reopened therefore does nothing.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ChannelListConfirmContent(
    private val model: InoriModel,
    private val active: Boolean,
    private val owner: MessageCollectionSurface,
    private val community: Int,
    private val accessRevision: Long,
    private val actionChannelState: MutableState<JSONObject?>,
    private val channel: JSONObject,
    private val opened: Int,
    private val notificationChannelState: MutableIntState,
    private val context: Context,
    private val actionRevisionState: MutableIntState,
) {
   @Composable
   operator fun invoke() {
      Text(model.t("将此频道的现有消息标记为已读。", "Mark this channel's existing messages as read."))
      TextButton(onClick = {
         onNotificationSettingsClick(active, owner, model, community, accessRevision, channel, opened, actionChannelState, actionRevisionState, notificationChannelState)
      }) {
         ChannelListNotificationLabel(model)()
      }
      // The copy button appears only for channels the model can link to.
      if (model.canOpenTextChannelLink(channel.id())) {
         TextButton(onClick = {
            onCopyLinkClick(active, owner, model, community, accessRevision, channel, opened, actionChannelState, actionRevisionState, context)
         }) {
            ChannelListCopyLabel(model)()
         }
      }
   }
}

private fun onNotificationSettingsClick(
   active: Boolean,
   owner: MessageCollectionSurface,
   model: InoriModel,
   community: Int,
   accessRevision: Long,
   channel: JSONObject,
   opened: Int,
   actionChannelState: MutableState<JSONObject?>,
   actionRevisionState: MutableIntState,
   notificationChannelState: MutableIntState,
) {
   // Only act while the dialog still belongs to the same channel, community and access state.
   if (active && owner.current() && model.community == community && model.pollAccessRevision == accessRevision && actionChannelState.value === channel && actionRevisionState.intValue == opened) {
      // Handing the id to notificationChannelState before clearing the action dialog lets the
      // notification dialog take over for the same channel.
      notificationChannelState.intValue = channel.id()
      actionChannelState.value = null
   }
}

private fun onCopyLinkClick(
   active: Boolean,
   owner: MessageCollectionSurface,
   model: InoriModel,
   community: Int,
   accessRevision: Long,
   channel: JSONObject,
   opened: Int,
   actionChannelState: MutableState<JSONObject?>,
   actionRevisionState: MutableIntState,
   context: Context,
) {
   // Link availability is checked again at tap time, not only when the button was composed.
   if (active && owner.current() && model.community == community && model.pollAccessRevision == accessRevision && actionChannelState.value === channel && actionRevisionState.intValue == opened && model.canOpenTextChannelLink(channel.id())) {
      // runCatching turns a null link (rejected by checkNotNull), a failed cast or a clipboard
      // exception into copied = false.
      val copied: Boolean = runCatching {
         val link: String = checkNotNull(publicChannelLink(channel.id(), model.rpc.storageOrigin))
         val clipboard = context.getSystemService("clipboard") as ClipboardManager
         clipboard.setPrimaryClip(ClipData.newPlainText("Inori channel", link))
      }.isSuccess

      // On failure the dialog stays open.
      if (copied) {
         actionChannelState.value = null
      }

      // model.error carries the status message for both outcomes, success included.
      model.error =
         if (copied)
            model.t("频道链接已复制。", "Channel link copied.")
            else
            model.t("无法复制频道链接。", "Could not copy the channel link.")
   }
}
