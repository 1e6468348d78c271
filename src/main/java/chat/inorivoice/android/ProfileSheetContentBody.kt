/*
 * Renders the profile sheet body for one user JSON object: a header with a close button, a
 * scrollable profile card, and buttons for messaging, closing a conversation and changing the
 * relationship. All mutable state comes in through constructor MutableState holders, so the
 * sheet's owner and this body share busy, failure, relationshipCommitted, closingConversation,
 * confirmBlock and nameCopyResult. Click handlers check
 * surface.isSelectionCurrent(selectionCurrent()) before acting. Most actions are enabled only
 * while nothing is busy, no relationship change is pending retry and no conversation is being
 * closed. Network work is handed to profileSheetAct and profileRelationship, which receive the
 * shared scope.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Content of the profile bottom sheet; the sheet's state and callbacks are passed in.
internal class ProfileSheetContentBody(
    private val profileScroll: ScrollState,
    private val model: InoriModel,
    private val surface: MessageCollectionSurface,
    private val selectionCurrent: () -> Boolean,
    private val close: () -> Unit,
    private val closingConversation: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val user: JSONObject,
    private val scope: CoroutineScope,
    private val context: Context,
    private val nameCopyResult: MutableState<String>,
    private val relationshipCommitted: MutableState<Boolean>,
    private val failure: MutableState<String>,
    private val confirmBlock: MutableState<Boolean>
) {
  /**
   * Reads several shared MutableState values during composition, so any change to busy, failure,
   * relationshipCommitted, closingConversation or nameCopyResult recomposes this body.
   */
  @Composable
  fun ColumnScope.Content() {
          Column(
          Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
      ) {
          Row(
              Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically
          ) {
              Text(
                  model.t("个人资料", "Profile"),
                  Modifier.weight(1f).semantics { heading() },
                  style = MaterialTheme.typography.titleLarge
              )
              // The close button does nothing when the selection is no longer current. It is
              // disabled while closingConversation holds a conversation.
              IconButton({ if (surface.isSelectionCurrent(selectionCurrent())) close() }, enabled = closingConversation.value == null) {
                  Text("×")
              }
          }
          HorizontalDivider()
          if (busy.value) BusyBar(Modifier.fillMaxWidth())
          // weight(1f, false) lets the scrolling area take up to the remaining height without
          // being forced to fill it. A short profile stays compact, and a long one scrolls below
          // the fixed header.
          Column(Modifier.fillMaxWidth().weight(1f, false).verticalScroll(profileScroll), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
              Column(Modifier.padding(20.dp)) {
                      // opt returns null for a missing key and the as? cast yields null for
                      // non-object values, so the banner image is drawn only when fileUrl produces
                      // a URL.
                      val banner = fileUrl(user.opt("banner") as? JSONObject)
                      if (banner != null) {
                          val bannerContext = LocalContext.current
                          AsyncImage(imageRequest(bannerContext, model, banner), contentDescription = null, modifier = Modifier.fillMaxWidth().height(110.dp), contentScale = ContentScale.Crop)
                      }
                      // A 6dp accent strip, with the colour derived from profileColor and
                      // primaryContainer passed as the second argument.
                      Box(Modifier.fillMaxWidth().height(6.dp).background(profileAccent(s(user, "profileColor"), MaterialTheme.colorScheme.primaryContainer)))
                      Avatar(model, user, 72)
                      Text(s(user, "name"), Modifier.padding(top = 12.dp), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                      TextButton({
                          if (surface.isSelectionCurrent(selectionCurrent())) {
                              // Any Throwable from the clipboard lookup or setPrimaryClip,
                              // including a failed cast, becomes the failure message. A copy error
                              // never escapes the click handler.
                              val result = try {
                                  val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                  clipboard.setPrimaryClip(ClipData.newPlainText("Inori username", s(user, "username")))
                                  model.t("用户名已复制", "Username copied")
                              } catch (error: Throwable) {
                                  model.t("复制失败，请重试。", "Could not copy. Try again.")
                              }
                              // The message stays in nameCopyResult until the owner clears it. It
                              // is shown below as a polite live region so screen readers announce
                              // it.
                              nameCopyResult.value = result
                          }
                      }) {
                          Text(model.t("复制用户名", "Copy username"))
                      }
                      if (nameCopyResult.value.isNotEmpty()) Text(nameCopyResult.value, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.bodySmall)
                      // Blank role text is skipped entirely rather than rendered as an empty line.
                      val roles = model.roleNames(id(user))
                      if (roles.isNotBlank()) Text(roles, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.primary)
                      SelectionContainer {
                          Text(s(user, "bio"))
                      }
                      val status = s(user, "status")
                      Text(statusLabel(model, status), color = MaterialTheme.colorScheme.onSurfaceVariant)
                      val custom = currentCustomStatus(user).takeIf { it.isNotEmpty() }
                      if (custom != null) Text(custom)
                      if (id(user) != model.ownId) {
                          ParticipantAudioSettings(model, id(user))
                      }
                  }
              // On the user's own profile, presence choices replace the per-participant audio
              // settings and all message and relationship actions.
              if (id(user) == model.ownId) PresenceChoices(model)
                  if (id(user) != model.ownId) {
                      ProfileAction(InoriIcons.chatBubbleOutline, model.t("发送私信", "Send message"), !busy.value && !relationshipCommitted.value && closingConversation.value == null, {
                          profileSheetAct(scope, surface, selectionCurrent, busy, relationshipCommitted, closingConversation, failure, model, user, close, "dms.open") { opened ->
                              val channelId = id(jo(opened), "channelId").takeIf { it != 0 } ?: id(jo(opened))
                              // check throws IllegalStateException when neither field gives a
                              // positive id, so the callback fails before it changes model.tab or
                              // model.conversations.
                              check(channelId > 0)
                              // An existing conversation is just opened. Otherwise a minimal dm
                              // entry is prepended so the new chat appears first in the list. Both
                              // paths switch to the friends tab before opening the channel with
                              // clear = true.
                              if (model.conversations.any { id(it, "channelId") == channelId }) {
                                  model.tab = "friends"
                                  model.openChannel(channelId, clear = true)
                              } else {
                                  model.conversations = listOf(obj("channelId" to channelId, "kind" to "dm", "userId" to id(user))) + model.conversations
                                  model.tab = "friends"
                                  model.openChannel(channelId, clear = true)
                              }
                          }
                      })
                      // Only the first non-group conversation with this user counts, and the close
                      // action is offered only when one exists.
                      val conversation = model.conversations.firstOrNull { s(it, "kind") != "group" && id(it, "userId") == id(user) }
                      if (conversation != null) {
                      ProfileAction(InoriIcons.close, model.t("关闭会话", "Close conversation"), !busy.value && !relationshipCommitted.value && closingConversation.value == null, {
                              if (surface.isSelectionCurrent(selectionCurrent()) && !busy.value && !relationshipCommitted.value && closingConversation.value == null) {
                                  // The conversation is looked up again by channelId at click
                                  // time, so nothing is set if it has left the list since
                                  // composition. A non-null closingConversation disables every
                                  // action and the header close button.
                                  model.conversations.firstOrNull { id(it, "channelId") == id(conversation, "channelId") }?.let { closingConversation.value = it }
                              }
                          })
                      }
                      // Relations are keyed by the user id as a string. A missing or unrecognised
                      // value falls to the else branch, which offers Add friend and Block user.
                      val relationship = s(model.relations, id(user).toString())
                      val actions = when (relationship) {
                          "friend" -> listOf("remove" to ("删除好友" to "Remove friend"), "block" to ("屏蔽用户" to "Block user"))
                          "blocked" -> listOf("unblock" to ("取消屏蔽" to "Unblock user"))
                          "outgoing" -> listOf("cancel" to ("取消申请" to "Cancel request"))
                          "incoming" -> listOf("accept" to ("接受好友申请" to "Accept request"), "decline" to ("忽略申请" to "Decline request"))
                          else -> listOf("request" to ("添加好友" to "Add friend"), "block" to ("屏蔽用户" to "Block user"))
                          }
                          // Each entry pairs an action kind with its Chinese and English labels
                          // for model.t. All buttons share the same enabled condition.
                          actions.forEach { (kind, labels) ->
                          ProfileAction(InoriIcons.person, model.t(labels.first, labels.second), !busy.value && !relationshipCommitted.value && closingConversation.value == null) {
                              // Blocking is never sent directly. It only raises confirmBlock after
                              // the same guards pass again at click time. Every other kind goes
                              // straight to relationship.
                              if (kind == "block") {
                                  if (surface.isSelectionCurrent(selectionCurrent()) && !busy.value && !relationshipCommitted.value && closingConversation.value == null) confirmBlock.value = true
                              } else {
                               profileRelationship(scope, surface, selectionCurrent, busy, confirmBlock, closingConversation, relationshipCommitted, failure, model, user, close, kind)
                              }
                       }
                      }
              }
              // The shared failure text appears below the actions whenever it is non-empty,
              // whichever action set it.
              if (failure.value.isNotEmpty()) Text(failure.value, Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error)
              // Retry is shown while relationshipCommitted is true and calls relationship with
              // null in place of an action kind. It is enabled only when not busy.
              if (relationshipCommitted.value) Button({
                  profileRelationship(scope, surface, selectionCurrent, busy, confirmBlock, closingConversation, relationshipCommitted, failure, model, user, close, null)
              }, Modifier.padding(horizontal = 20.dp), enabled = !busy.value) {
                  Text(model.t("重试", "Retry"))
              }
              // Leaves bottom space so the last control does not sit against the sheet edge when
              // scrolled to the end.
              Spacer(Modifier.height(24.dp))
          }
          }
  }
}
