/*
 * Gates message, reaction, attachment and spoiler menu actions so that a click only acts if the
 * menu still points at the same target, and wraps writes to Compose state holders. Each action row
 * re-checks its state when clicked, not when drawn. An action from a stale row, left open after a
 * new selection, a channel change or the surface going inactive, does nothing. The remaining
 * functions read or assign a single State, MutableIntState or MutableLongState value, which lets
 * callers change UI state through one named call per field.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Runs the action only while the menu still belongs to the same message.
@Composable
fun MenuAction(
    surface: MessageCollectionSurface,
    model: InoriModel,
    obj: JSONObject,
    state: MutableState<JSONObject?>,
    icon: ImageVector,
    label: String,
    action: () -> Unit,
) = ActionRow(icon, label) { if (menuCurrent(obj, model, surface, state)) action() }

/**
 * Compares by reference, so it clears only when the very object this menu was opened for is still
 * selected; a different message selected since then stays selected, even one with equal content.
 */
private fun clearMenuIfCurrent(obj: JSONObject, state: MutableState<JSONObject?>) {
    if (selectedMessage(state) === obj) setSelectedMessage(state, null)
}

// True while reactions are allowed and the message is still listed in the open channel.
fun reactionCurrent(
    surface: MessageCollectionSurface,
    model: InoriModel,
    messageId: Int,
) = surface.current() &&
    model.canReactToMessages(model.channel) &&
    model.messages.any { id(it) == messageId && id(it, "channelId") == model.channel }

/**
 * Both checks are needed: the picker index must still name this message, and reactionCurrent must
 * still hold for it on the live model.
 */
private fun reactionIsCurrent(
    messageId: Int,
    state: MutableIntState,
    surface: MessageCollectionSurface,
    model: InoriModel,
) = reactionIndex(state) == messageId && reactionCurrent(surface, model, messageId)

/**
 * Starts the reaction request in the background and closes the picker state at once, without
 * waiting for the request to finish.
 */
internal fun onEmojiPicked(
    model: InoriModel,
    scope: CoroutineScope,
    messageId: Int,
    surface: MessageCollectionSurface,
    state: MutableIntState,
    emoji: String,
) {
        // Account generation, navigation revision and thread id are read before launching, so
        // reactToMessage receives the values from the moment of the pick rather than whatever
        // holds when the coroutine runs.
        val generation = model.accountGeneration
        val navigation = model.navigationRevision
        val channel = model.thread?.let(::id)
        scope.launch {
            model.reactToMessage(
                messageId,
                emoji,
                generation,
                navigation,
                channel,
                surface,
            )
        }
        // Runs right after launch returns, so the index resets to 0 before the request completes;
        // reactionIsCurrent then fails for any nonzero messageId.
        setReactionIndex(state, 0)
    }

/**
 * All three must hold: an active surface, an open attachment menu, and a menu key equal to this
 * attachment's id.
 */
private fun attachmentMenuCurrent(
    surface: MessageCollectionSurface,
    id: Long,
    menuOpen: MutableState<Boolean>,
    key: MutableLongState,
) = surface.current() && attachmentMenuOpen(menuOpen) && attachmentKey(key) == id

@Composable
fun AttachmentAction(
    surface: MessageCollectionSurface,
    menuOpen: MutableState<Boolean>,
    key: MutableLongState,
    id: Long,
    icon: ImageVector,
    label: String,
    action: () -> Unit,
) = ActionRow(icon, label) {
    // Checked at click time, so a row left from an earlier menu with another key is ignored.
    if (attachmentMenuCurrent(surface, id, menuOpen, key)) action()
}

/**
 * Needs both the stored id and a reference-identical selected object, so a matching id alone is
 * not enough.
 */
private fun attachmentSelected(
    surface: MessageCollectionSurface,
    id: Long,
    obj: JSONObject,
    state: MutableLongState,
    state1: MutableState<JSONObject?>,
) = surface.current() && attachmentId(state) == id && selectedAttachment(state1) === obj

private fun clearAttachmentIfCurrent(
    surface: MessageCollectionSurface,
    id: Long,
    state: MutableLongState,
    state1: MutableState<JSONObject?>,
) {
    // Unlike attachmentSelected, only the id is checked here, not the object held in the
    // selection.
    if (surface.current() && attachmentId(state) == id) setSelectedAttachment(state1, null)
}

/**
 * Requires the spoiler menu flag and a binding that still reports itself current.
 */
private fun spoilerMenuCurrent(
    binding: ComposerSpoilerBinding,
    state: MutableState<Boolean>,
) = spoilerMenuOpen(state) && binding.current()

fun plain(value: String): String = MessageSpoilers.summary(value)

/**
 * With error set, both the label and the icon take the theme's error colour. Otherwise the label
 * uses onSurface and the icon onSurfaceVariant.
 */
@Composable
fun ActionRow(icon: ImageVector, label: String, error: Boolean = false, action: () -> Unit) {
    val colors = ListItemDefaults.colors(
        containerColor = Color.Transparent,
        headlineColor = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        leadingIconColor = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )

    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, null) },
        modifier = Modifier.clickable(role = Role.Button, onClick = action),
        colors = colors,
    )
}

// Cuts trailing whitespace while keeping the styled spans.
fun richMessage(html: String): AnnotatedString =
    AnnotatedString
        .fromHtml(MessageMarkup.displayHtml(html))
        .let { it.subSequence(0, it.text.trimEnd().length) }

private fun glyphVisible(state: State<Boolean>): Boolean = state.value

private fun glyphScale(state: State<Float>): Float = state.value

/**
 * These four setters and the two snapshot setters below have identical bodies; the separate names
 * only tell call sites apart.
 */
private fun setLoginFieldFirst(state: MutableState<String>, value: String): Unit = run { state.value = value }

private fun setLoginFieldSecond(state: MutableState<String>, value: String): Unit = run { state.value = value }

private fun setLoginFieldThird(state: MutableState<String>, value: String): Unit = run { state.value = value }

private fun setLoginFieldFourth(state: MutableState<String>, value: String): Unit = run { state.value = value }

/**
 * Plain assignment; writing the same reference again leaves the value unchanged.
 */
fun setChatPageObject(state: MutableState<JSONObject?>, obj: JSONObject?): Unit {
    state.value = obj
}

fun setSelectedMessage(state: MutableState<JSONObject?>, obj: JSONObject?): Unit {
    state.value = obj
}

private fun setReactionSet(state: MutableState<Set<Int>>, set: Set<Int>): Unit { state.value = set }

fun setChatPageLong(state: MutableLongState, value: Long): Unit {
    state.longValue = value
}

fun setPendingReaction(state: MutableIntState, value: Int): Unit {
    state.intValue = value
}

fun setReactionIndex(state: MutableIntState, value: Int): Unit {
    state.intValue = value
}

private fun setAttachmentId(state: MutableLongState, value: Long): Unit {
    state.longValue = value
}

fun setComposerText(state: MutableState<String>, value: String): Unit {
    state.value = value
}

/**
 * A null triple clears the stored mention range.
 */
fun setMentionRange(
    state: MutableState<Triple<Int, Int, Int>?>,
    triple: Triple<Int, Int, Int>?,
): Unit {
    state.value = triple
}

fun setComposerDraft(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setSpoilerSnapshot(
    state: MutableState<ComposerSpoilerBinding.Snapshot>,
    snapshot: ComposerSpoilerBinding.Snapshot,
): Unit { state.value = snapshot }

private fun setSpoilerSnapshotCopy(
    state: MutableState<ComposerSpoilerBinding.Snapshot>,
    snapshot: ComposerSpoilerBinding.Snapshot,
): Unit { state.value = snapshot }

private fun setAttachmentKey(state: MutableLongState, value: Long): Unit {
    state.longValue = value
}

fun setSelectedAttachment(state: MutableState<JSONObject?>, obj: JSONObject?): Unit {
    state.value = obj
}

private fun setAttachmentHandler(
    state: MutableState<((List<Uri>) -> Unit)?>,
    function: ((List<Uri>) -> Unit)?,
): Unit { state.value = function }

/**
 * Returns the flag's value at the moment of the call.
 */
fun readFlag(state: State<Boolean>): Boolean = state.value

private fun setPendingText(state: MutableState<String>, value: String): Unit {
    state.value = value
}

private fun setMenuIndex(state: MutableIntState, value: Int): Unit {
    state.intValue = value
}

fun setMenuText(state: MutableState<String>, value: String): Unit {
    state.value = value
}
