/*
 * The chat page's small shared pieces: composer mentions (Mention, MentionKind, MentionTargets),
 * the state readers the action rows check at click time, the message row's helper actions
 * (actions menu, reply, profile, replies, translation card, attachments, reply count), the action
 * menu's buttons, reaction chips and the reaction participants' rows, and the add-menu and emoji
 * insertion used by the composer.
 */
package chat.inorivoice.android

import android.net.Uri
import android.text.TextUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/** The divider colour between the message list and the thread panel. */
val Line = Color(0x33808080)

/**
 * Everyone and Here mentions carry id 0, while User, Role and Channel mentions need a positive id
 * (see validTarget); Channel is the only kind stored as a channel-reference span rather than a
 * mention span.
 */
enum class MentionKind { User, Role, Everyone, Here, Channel }

/** A mention placed in composer text at [start], shown as [label] and pointing at [id]. */
data class Mention(val start: Int, val label: String, val id: Int, val kind: MentionKind = MentionKind.User) {
    val validTarget: Boolean get() = if (kind == MentionKind.Everyone || kind == MentionKind.Here) id == 0 else id > 0

    /** The stored markup: the span MessageMarkup.displayHtml and editableMessageWithMentions read. */
    fun html(): String {
        // Escapes the label so that characters such as <, > or & in a name cannot break the span;
        // the id is an Int, so it is written as plain digits.
        val text = TextUtils.htmlEncode(label)
        // Everyone and Here spans have no id attribute; User, Role and Channel each put the id in
        // their own data attribute.
        return when (kind) {
            MentionKind.Channel -> "<span data-type=\"channel-reference\" data-channel-id=\"$id\">$text</span>"
            MentionKind.User -> "<span data-type=\"mention\" data-mention-kind=\"user\" data-user-id=\"$id\">$text</span>"
            MentionKind.Role -> "<span data-type=\"mention\" data-mention-kind=\"role\" data-role-id=\"$id\">$text</span>"
            MentionKind.Everyone -> "<span data-type=\"mention\" data-mention-kind=\"everyone\">$text</span>"
            MentionKind.Here -> "<span data-type=\"mention\" data-mention-kind=\"here\">$text</span>"
        }
    }
}

/** What messages.getMentionTargets allows: users (null: not listed), role and group mentions, mentionable roles. */
internal class MentionTargets(val users: Set<Int>?, val groups: List<Mention>, val allowedRoles: Set<Int>)

// ── state readers the action rows check at click time ──
fun selectedMessage(state: MutableState<JSONObject?>): JSONObject? = state.value
/**
 * Each reader returns the holder's value at the moment it is called. A click handler that is given
 * the holder therefore sees the latest value, not one captured when the row was composed.
 */
fun reactionIndex(state: MutableIntState): Int = state.intValue
fun attachmentMenuOpen(state: MutableState<Boolean>): Boolean = state.value
fun attachmentKey(state: MutableLongState): Long = state.longValue
fun attachmentId(state: MutableLongState): Long = state.longValue
fun selectedAttachment(state: MutableState<JSONObject?>): JSONObject? = state.value
fun spoilerMenuOpen(state: State<Boolean>): Boolean = state.value

/** True while the menu still shows this very message and the message is still listed. */
fun menuCurrent(message: JSONObject, model: InoriModel, surface: MessageCollectionSurface, state: MutableState<JSONObject?>): Boolean =
    selectedMessage(state) === message && currentMessage(surface, model, message)

/**
 * stillCurrent runs only after the surface reports current, because && stops early.
 */
internal fun current(surface: MessageCollectionSurface, stillCurrent: () -> Boolean): Boolean = surface.current() && stillCurrent()

/**
 * thread and editing are ids taken earlier and compared with the model's current ones; null
 * matches null, so "no thread open" still counts as the same. isCurrent is checked last and only
 * when every other check passes.
 */
internal fun current(surface: MessageCollectionSurface, thread: Int?, model: InoriModel, editing: Int?, isCurrent: () -> Boolean): Boolean =
    surface.current() && thread == model.thread?.id() && editing == model.editing?.id() && isCurrent()

/** The forward sheet belongs to the page while its surface is current on the same channel and thread. */
internal fun ownsForward(selected: MessageCollectionSurface, owner: InoriModel, channel: Int, thread: Int?): Boolean =
    selected.current() && owner.channel == channel && owner.thread?.id() == thread

// ── the message row's actions ──
fun openMessageActions(message: JSONObject, model: InoriModel, surface: MessageCollectionSurface, selected: MutableState<JSONObject?>) {
    // If the message is no longer current for this surface, nothing changes and any menu already
    // shown stays as it is.
    if (currentMessage(surface, model, message)) selected.value = message
}

internal fun openReply(model: InoriModel, message: JSONObject) {
    // Any posting restriction turns this into a no-op, so no reply target is set.
    if (model.postingRestriction() == null) model.reply = message
}

internal fun openProfile(model: InoriModel, message: JSONObject) {
    // The user is looked up from the message's userId field.
    model.selectedUser = model.user(message.id("userId"))
}

internal fun openReplies(model: InoriModel, message: JSONObject) = model.openThread(message)

/**
 * Only reports whether the message is still current for the surface; callers use it as the gate
 * before showing previews.
 */
internal fun openLinkPreviews(message: JSONObject, model: InoriModel, surface: MessageCollectionSurface): Boolean =
    currentMessage(surface, model, message)

/**
 * Depends on the list's item keys being message ids; a message scrolled off screen gives false.
 */
internal fun isPollVisible(list: LazyListState, message: JSONObject): Boolean =
    list.layoutInfo.visibleItemsInfo.any { it.key == message.id() }

/**
 * Runs the request again with the same target the shown card has.
 */
internal fun runTranslation(
    message: JSONObject, translation: InlineMessageTranslation, model: InoriModel,
    translations: SnapshotStateMap<Int, InlineMessageTranslation>, scope: CoroutineScope,
    surface: MessageCollectionSurface, selected: MutableState<JSONObject?>,
) = requestTranslation(model, translations, scope, surface, selected, message, translation.target)

internal fun hideTranslation(translations: SnapshotStateMap<Int, InlineMessageTranslation>, message: JSONObject, translation: InlineMessageTranslation) {
    // Removes the entry only if the map still holds this very card object, so a hide from an older
    // card cannot drop a newer request for the same message; the job of the removed entry, if
    // there is one, is cancelled.
    if (translations[message.id()] === translation) translations.remove(message.id())?.job?.cancel()
}

/** The translation under a message: loading, the text, or a failure with retry; hide removes it. */
@Composable
internal fun InlineMessageTranslationCard(model: InoriModel, translation: InlineMessageTranslation, retry: () -> Unit, hide: () -> Unit) {
    Surface(Modifier.padding(top = 4.dp), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        androidx.compose.foundation.layout.Column(Modifier.padding(8.dp)) {
            Text(model.t("翻译", "Translation") + " · " + translation.target, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Loading is checked before failed, so an entry with both flags set shows as loading.
            when {
                translation.loading -> Text(model.t("正在翻译…", "Translating…"))
                translation.failed -> Text(model.t("翻译失败", "Translation failed"), color = MaterialTheme.colorScheme.error)
                else -> InlineMessageTranslationCardContent(translation, model).Content()
            }
            Row {
                // Retry appears only after a failure, and hide is always offered.
                if (translation.failed) TextButton(retry) { Text(model.t("重试", "Retry")) }
                TextButton(hide) { Text(model.t("隐藏翻译", "Hide translation")) }
            }
        }
    }
}

@Composable
internal fun ReplyCount(message: JSONObject, model: InoriModel) {
    // optInt gives 0 when the field is missing, which shows as "0 replies".
    val count = message.optInt("replyCount")
    // Only a count of exactly 1 takes the English singular; the Chinese text uses one form for
    // every count.
    Text(model.t("$count 条回复", if (count == 1) "1 reply" else "$count replies"))
}

/** One attached file of a message: images open in the viewer, videos and audio play inline, other files use the file row. */
@Composable
internal fun AttachmentContent(
    file: JSONObject, message: JSONObject, model: InoriModel, url: String?, surface: MessageCollectionSurface,
    refreshingAttachments: MutableState<Set<Int>>, autoRefreshedAttachments: MutableSet<Int>, selected: MutableState<JSONObject?>,
    imagePreviewOrigin: MutableState<Triple<Int, Int, Int>?>, imagePreview: MutableState<String?>,
) {
    val name = file.s("originalName", file.s("name"))
    // The kind is chosen only from the end of the name, ignoring case: "photo.JPG" counts as an
    // image, but "photo.jpg.txt" does not. A null url sends any file to the generic file row.
    if (Regex("\\.(png|jpe?g|gif|webp|bmp)$", RegexOption.IGNORE_CASE).containsMatchIn(name) && url != null) {
        MessageImage(
            model, url, file.s("_accessToken").ifBlank { null },
            attachment = Triple(message.id(), message.id("channelId"), file.id()),
            renew = { refreshCurrentAttachments(model, surface, refreshingAttachments, message) },
        ) {
            // For a file with an access token whose message is no longer current, recovery starts
            // first; the preview below still opens with the url it already has.
            if (file.s("_accessToken").isNotBlank() && !currentMessage(surface, model, message)) {
                recoverAttachment(autoRefreshedAttachments, surface, model, refreshingAttachments, selected, message, file)
            }
            // The origin is set before the url, so the viewer has its origin once the preview
            // value appears.
            imagePreviewOrigin.value = Triple(message.id(), message.id("channelId"), file.id())
            imagePreview.value = url
        }
    } else if (Regex("\\.(mp4|webm|mov|mkv|m4v)$", RegexOption.IGNORE_CASE).containsMatchIn(name) && url != null) {
        // The player key is "messageId:fileId". The declared size is -1 when the file row has no
        // size.
        MessageVideo(model, url, name, {}, "${message.id()}:${file.id()}", Triple(message.id(), message.id("channelId"), file.id()), declaredSize = file.optLong("size", -1))
    } else if (Regex("\\.(mp3|m4a|aac|wav|ogg|opus|flac)$", RegexOption.IGNORE_CASE).containsMatchIn(name) && url != null) {
        // Audio uses the same "messageId:fileId" key form as video.
        MessageAudio(model, url, name, "${message.id()}:${file.id()}", attachmentOrigin = Triple(message.id(), message.id("channelId"), file.id())) {}
    } else {
        MessageFile(model, message, file)
    }
}

// ── the action menu's buttons ──
@Composable
internal fun ReactionItem(reactions: List<String>, surface: MessageCollectionSurface, model: InoriModel, message: JSONObject, selected: MutableState<JSONObject?>, index: Int) {
    // index must be within reactions. The handler is remembered with the emoji at that index as a
    // key, so it is rebuilt when the list shifts and a different emoji lands at that index.
    val click = remember(model, message, surface, selected, reactions[index]) { ReactionMenuClick(model, message, surface, selected, reactions[index]) }
    androidx.compose.foundation.layout.Box(Modifier.clickable(onClick = click)) { ReactionLabel(reactions[index], model) }
}

@Composable
internal fun RowScope.ReplyButtonContent(model: InoriModel) {
    // The icon has no description; the label next to it carries the meaning, and the add icon
    // below works the same way.
    Icon(InoriIcons.reply, null, Modifier.padding(end = 6.dp).size(18.dp))
    ReplyLabel(model)
}

@Composable
internal fun RowScope.ReactButtonContent(model: InoriModel) {
    Icon(InoriIcons.add, null, Modifier.padding(end = 6.dp).size(18.dp))
    MoreReactionsLabel(model)
}

/**
 * Unlike the button icons, this icon has its own description, because it stands without a label.
 */
@Composable
internal fun MessageActionsCloseIcon(model: InoriModel) = Icon(InoriIcons.close, model.t("关闭", "Close"))

/** The text a copy puts on the clipboard: the content as plain text, spoilers shown. */
internal fun clipboardText(message: JSONObject, model: InoriModel): String =
    MessageMarkup.editable(message.s("content")).ifBlank { plain(message.s("content")) }

/**
 * Toggles the bookmark: it asks to set one when the id is missing from the bookmark ids and to
 * clear it when the id is present.
 */
internal suspend fun updateBookmark(model: InoriModel, message: JSONObject) {
    model.setMessageBookmark(message.id(), message.id() !in model.bookmarks.ids)
}

internal suspend fun pinMessage(model: InoriModel, message: JSONObject, pinned: Boolean, surface: MessageCollectionSurface) {
    // Sends the opposite of pinned, so pinned = true asks to unpin. The last lambda reports
    // whether the surface is still current.
    model.updateMessagePin(message.id("channelId"), message.id(), !pinned, true) { surface.current() }
}

// ── reactions ──
internal fun graphReactionMine(message: JSONObject, group: ReactionGroup, ownId: Int): Boolean = ownId in group.users

/** Puts the confirmed state of the own reaction into the message's rows. */
internal fun graphSetReactionMine(message: JSONObject, emoji: String, mine: Boolean, own: Int) {
    // Drops the own rows for this emoji, but only when own is above 0; with own at 0 or below,
    // every row is kept.
    val rows = rows(message, "reactions").filterNot { it.s("emoji") == emoji && it.id("userId") == own && own > 0 }
    // Adds back at most one own row at the end. For example, rows [👍 by 5, 👍 by 7] with own 5
    // become [👍 by 7] when mine is false, and [👍 by 7, 👍 by 5] when mine is true.
    message.put("reactions", JSONArray(rows + if (mine && own > 0) listOf(obj("emoji" to emoji, "userId" to own)) else emptyList()))
}

@Composable
internal fun ReactionChip(emoji: String, count: Int, mine: Boolean, enabled: Boolean, contentDescription: String, onClick: () -> Unit, onToggle: () -> Unit) {
    // The chip's tap toggles the reaction. The separate "⋯" text runs onClick, and its only
    // accessible name is contentDescription.
    Row(verticalAlignment = Alignment.CenterVertically) {
        FilterChip(
            selected = mine, onClick = onToggle, enabled = enabled,
            label = { Text("$emoji $count", fontSize = 13.sp) },
        )
        Text("⋯", Modifier.clickable(onClick = onClick).padding(4.dp).semantics { this.contentDescription = contentDescription })
    }
}

@Composable
internal fun LazyItemScope.ReactionParticipantsHeader(group: ReactionGroup, m: InoriModel) {
    // Shows the emoji and the group's count, for example "👍 · 3".
    Text("${group.emoji} · ${group.count}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
internal fun LazyItemScope.ReactionUserItem(userId: Int, m: InoriModel) {
    // A tap selects the same user the row shows.
    UserRow(m, m.user(userId)) { m.setSelectedUser(m.user(userId)) }
}

@Composable
internal fun LazyItemScope.ReactionPluginItem(pluginId: String, m: InoriModel) {
    // The plugin is shown by its id, not by a looked-up name.
    Text(m.t("插件 ", "Plugin ") + pluginId, Modifier.padding(vertical = 8.dp))
}

// ── the add menu and emoji insertion ──
@Composable
internal fun chatPageContentAttachmentAction(
    surface: MessageCollectionSurface, attachmentMenu: MutableState<Boolean>, attachmentSequence: MutableLongState,
    opened: Long, icon: ImageVector, label: String, onClick: () -> Unit,
) = ActionRow(icon, label) {
    // The click acts only while the surface is current, the menu is open and the menu's sequence
    // still equals the value captured when this row was built. A click left over from an earlier
    // opening is dropped.
    if (surface.current() && attachmentMenu.value && attachmentSequence.longValue == opened) onClick()
}

/** Arms the picker's result handler for this page, closes the menu, then opens the picker. */
internal fun chatPageContentLaunchAttachmentSelection(
    surface: MessageCollectionSurface, model: InoriModel, attachmentRequest: MutableState<((List<Uri>) -> Unit)?>,
    attachmentMenu: MutableState<Boolean>, launch: () -> Unit,
) {
    // When the surface is not current, no handler is armed and the menu stays open.
    if (!surface.current()) return
    // The channel is captured so that files picked after a channel switch are not added to the new
    // channel.
    val target = model.channel
    // Picked uris are appended and then deduplicated, keeping the first occurrence. For example,
    // existing [a] plus picked [a, b] gives [a, b].
    attachmentRequest.value = { uris ->
        if (surface.current() && model.channel == target) model.attachments[target] = (model.attachments[target].orEmpty() + uris).distinct()
    }
    // The menu closes before the picker launches, so it is already closed when the picker returns.
    attachmentMenu.value = false
    launch()
}

/** Puts the emoji at the composer's selection, keeping mentions in place. */
internal fun insertEmoji(binding: ComposerSpoilerBinding, model: InoriModel, emojiPicker: MutableState<Boolean>, emoji: String) {
    val snapshot = binding.read?.invoke()
    // Without a live snapshot or a current binding, the emoji is appended to the end of the
    // composer text and mentions are left untouched.
    if (snapshot == null || !binding.current()) {
        model.composer += emoji
        return
    }
    // min and max make a backwards selection work too; a collapsed selection simply inserts. For
    // example, "hi there" with the cursor at 3 and "😀" becomes "hi 😀there", with the cursor at 3 +
    // emoji.length, which is 5 because the emoji takes two UTF-16 units.
    val next = snapshot.text.replaceRange(snapshot.selection.min, snapshot.selection.max, emoji).toString()
    // Mentions shift only when the write reports success; a refused write leaves the text and
    // mentions as they were.
    if (binding.write?.invoke(snapshot, next, TextRange(snapshot.selection.min + emoji.length)) == true) {
        val shifted = mentionsAfterEdit(snapshot.text, next, model.mentions)
        // Clears and refills the same list instead of replacing it, so anything holding
        // model.mentions sees the shifted positions.
        model.mentions.clear()
        model.mentions.addAll(shifted)
    }
}

/** The upload may go on while the account and the draft it was started from are unchanged. */
internal fun canContinueUpload(
    model: InoriModel, account: Long, edit: JSONObject?, target: Int, text: String, mentions: List<Mention>,
    thread: JSONObject?, reply: JSONObject?, replyRevision: Int, replyMention: Boolean,
): Boolean = model.loggedIn && model.accountGeneration == account && model.editing === edit && model.channel == target &&
    model.composer == text && model.mentions.toList() == mentions && model.thread?.id() == thread?.id() && model.reply === reply

/** The message's file list when the row carries one. */
internal fun JSONObject?.completeAttachmentFiles(): JSONArray? = this?.optJSONArray("files")

/**
 * The topic is shown as given, as one plain text string.
 */
@Composable
internal fun ChannelTopicText(topic: String) = Text(topic, style = MaterialTheme.typography.bodyMedium)

@Composable
internal fun DirectoryButtonLabel(m: InoriModel) = Text(m.t("讨论串", "Threads"))

/**
 * The label puts "#" before the forum's name, after the localized "Forum · " prefix.
 */
@Composable
internal fun JsonTargetLabel(m: InoriModel, forum: JSONObject) = Text(m.t("论坛 · ", "Forum · ") + "#" + forum.s("name"))
