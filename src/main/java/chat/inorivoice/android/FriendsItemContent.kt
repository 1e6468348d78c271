/*
 * Renders one row of the friends conversation list for a lazy list by casting the entry at the
 * given index to a JSON conversation. A tap resets the friends panel, scrolls the surface to the
 * top and opens the conversation. A long press on a group opens the group dialog. On a direct
 * conversation, a long press removes it from the model's local state and then archives it
 * asynchronously.
 */
package chat.inorivoice.android

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The lazy list passes its own indices straight into items, so each entry must be a conversation
 * JSONObject or the cast at the top of invoke throws.
 */
private class FriendsItemContent(
  private val items: List<Any>,
  private val m: InoriModel,
  private val reducedMotion: Boolean,
  private val surface: MessageCollectionSurface,
  private val query: MutableState<String>,
  private val focus: FocusManager,
  private val keyboard: SoftwareKeyboardController?,
  private val windowSequence: MutableLongState,
  private val groupDialog: MutableState<GroupDialogState>,
) {
  @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index] as JSONObject
    // The unread state computed here feeds the row's semantics, the font weight of the name and
    // the trailing badge.
    val unread = conversationUnread(m, item)
    // Falls back from the embedded user to a synthetic group entry or the cached user.
    val user = item.optJSONObject("user") ?: item.optJSONObject("otherUser")
      ?: if (s(item, "kind") == "group") JSONObject().put("name", s(item, "name"))
      else m.user(id(item, "userId"))
    // With reducedMotion the row gets a plain Modifier instead of animateItem, so insertions and
    // removals appear without placement animation.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .semantics { friendsRow(m, unread) }
        .testTag("dm-conversation-${id(item, "channelId")}")
        .then(if (reducedMotion) Modifier else with(scope) { Modifier.animateItem() })
        .clip(RoundedCornerShape(12.dp))
        .combinedClickable(
          onClick = {
            m.friendsActiveCollection = null
            m.setFriendsExpanded(false)
            surface.requestScrollToItem(0)
            openConversationSafe(m, focus, keyboard, item)
          },
          onLongClick = {
            if (s(item, "kind") == "group") {
              // A group long press only opens the dialog: a missing channelId becomes an empty
              // string and a missing name falls back to Group.
              groupDialog.value = GroupDialogState(false, item.optString("channelId", ""), s(item, "name", "Group"), "")
              m.message = m.tr("Ready", "Gotowe")
              m.error = ""
            } else {
              // For a direct conversation, local state is cleared first and the archive request
              // runs last, so the row disappears without waiting for the asynchronous call.
              Graph.vibrate.tap()
              m.evictKeysForTarget(id(item, "channelId"))
              // filterNot drops every channel entry with this channelId, so duplicate entries are
              // removed as well.
              m.channels = m.channels.filterNot { id(it, "channelId") == id(item, "channelId") }
              m.dmWithKey.remove(id(item, "userId"))
              m.dmLast.remove(id(item, "channelId"))
              m.dmWindows.remove(id(item, "channelId"))
              m.dmWindowLimits.remove(id(item, "channelId"))
              m.dmWindowBeforeIds.remove(id(item, "channelId"))
              m.dmWindowExhausted.remove(id(item, "channelId"))
              // Writing this state makes composables that read windowSequence recompose after the
              // per-channel window maps have been emptied.
              windowSequence.longValue += 1L
              m.toast(m.tr("Conversation removed", "Cze umieszczona w rozmowach zarchiwizowanych"))
              m.archiveConversationAsync(item)
            }
          },
        )
        .padding(horizontal = 4.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Avatar(m, user!!, 44)
      Column(
        Modifier
          .weight(1f)
          .padding(start = 12.dp),
      ) {
        // The name stays on one ellipsized line and is SemiBold only when the conversation is
        // marked unread.
        Text(
          s(user, "name"),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          fontWeight = if (unread.marked) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
          statusLabel(m, s(user, "status")),
          fontSize = 13.sp,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 1,
        )
      }
      ConversationUnreadBadge(m, unread)
    }
  }
}
