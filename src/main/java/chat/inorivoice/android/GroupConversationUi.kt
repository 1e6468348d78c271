/*
 * Shows a dialog for viewing and changing a group conversation in one message channel.
 * GroupConversationDialog dismisses the surface when the channel can no longer be viewed, and
 * otherwise hosts GroupConversationContent keyed on that surface. The content loads group state
 * through refresh, which queries the server and falls back to the origin when the answer is older
 * than a known revision. Changes go through mutate, which refreshes afterwards, and confirmations
 * call mutate too. readVersion and acceptedRevision make sure only the newest read is applied and
 * a change is sent only against the revision that was accepted last.
 */
package chat.inorivoice.android

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun GroupConversationDialog(
    m: InoriModel,
    channelId: Int = 0,
    stillCurrent: () -> Boolean = { true },
    close: () -> Unit,
) {
    val surface = rememberMessageCollectionSurface(m, channelId)
    val group = m.groupConversation(channelId)
    // A channelId of 0 skips the view check, and refresh never loads anything for it.
    if (channelId != 0 && !m.canViewMessageChannel(channelId)) {
        LaunchedEffect(surface, channelId) {
            // Currency is checked again inside the effect, because the surface or caller may have
            // gone stale before the effect runs.
            if (surface.current() && stillCurrent()) surface.dismiss(close)
        }
        return
    }
    // Keying on the surface throws away all remembered state in the content whenever a new surface
    // instance is supplied.
    key(surface) {
        GroupConversationContent(
            model = m,
            channelId = channelId,
            groupRevision = group?.id("revision") ?: 0,
            surface = surface,
            stillCurrent = stillCurrent,
            close = close,
        )
    }
}

@Composable
private fun GroupConversationContent(
    model: InoriModel,
    channelId: Int,
    groupRevision: Int,
    surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean,
    close: () -> Unit,
) {
    // These states are keyed on channel, own id and account generation, so switching any of them
    // starts from empty; working, refreshing and the accepted values below are not reset this way.
    val group = remember(channelId, model.ownId, model.accountGeneration) { mutableStateOf<JSONObject?>(null) }
    val name = remember(channelId, model.ownId, model.accountGeneration) { mutableStateOf("") }
    val selected = remember(channelId, model.ownId, model.accountGeneration) { mutableStateOf<Set<Int>>(emptySet()) }
    val working = remember { mutableStateOf(false) }
    // Starts true for an existing channel, so the dialog is busy until the first load settles.
    val refreshing = remember { mutableStateOf(channelId != 0) }
    val readFailed = remember { mutableStateOf(false) }
    // Bumped by each refresh; a read whose captured version no longer matches drops its result.
    val readVersion = remember { mutableIntStateOf(0) }
    // Revision of the last state applied from the server; mutate only sends input carrying exactly
    // this revision.
    val acceptedRevision = remember { mutableIntStateOf(0) }
    val acceptedName = remember { mutableStateOf("") }
    val loadError = remember(channelId, model.ownId, model.accountGeneration) { mutableStateOf("") }
    val query = remember(channelId, model.accountGeneration) { mutableStateOf("") }
    val confirmation = remember(channelId, model.ownId, model.accountGeneration) {
        mutableStateOf<GroupConfirmation?>(null)
    }
    val createdChannel = remember { mutableIntStateOf(0) }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val busy = working.value || refreshing.value
    // Only show a loaded state that is at least as new as the revision the caller knows of.
    val latestState = group.value?.takeIf { it.id("revision") >= groupRevision }
    val eligible = model.users
        .filter { model.relations.s(it.id().toString()) == "friend" }
        .map { it.id() }.toSet()

    // Unlike eligible, this also requires the id to be present in model.users.
    fun eligibleFriend(id: Int) = model.relations.s(id.toString()) == "friend" &&
        model.users.any { it.id() == id }

    fun isCurrent(): Boolean = surface.current() && stillCurrent() &&
        (channelId == 0 || model.canViewMessageChannel(channelId))

    fun isCurrentRead(version: Int): Boolean = isCurrent() && version == readVersion.intValue

    // Example: accepted 4 and cached model revision 6 give 6, so a query returning revision 5
    // counts as stale.
    fun minimumRevision(): Int =
        maxOf(acceptedRevision.intValue, model.groupConversation(channelId)?.id("revision") ?: 0)

    fun input(): JSONObject =
        obj("channelId" to channelId, "revision" to (latestState?.id("revision") ?: 0))

    suspend fun refresh(): Boolean {
        if (channelId == 0 || !isCurrent()) return false
        // The version is taken before any suspension, so a later call overrides this one even if
        // it finishes first.
        val version = ++readVersion.intValue
        refreshing.value = true
        readFailed.value = false
        loadError.value = ""
        try {
            val input = obj("channelId" to channelId)
            var state = jo(model.rpc.query("dms.groupState", input))
            // Re-read from the origin when the result is older than the last accepted revision.
            if (isCurrentRead(version) && state.id("revision") < minimumRevision()) {
                // A stale answer is retried once against the origin, and a still-stale one becomes
                // a load failure through the catch below.
                state = jo(model.rpc.queryOrigin("dms.groupState", input))
                if (isCurrentRead(version) && state.id("revision") < minimumRevision()) {
                    throw IllegalStateException("Stale group state")
                }
            }
            // A newer refresh or a lost surface means this result is discarded and nothing is
            // changed.
            if (!isCurrentRead(version)) return false
            // Replace the name field only while it still holds the last accepted name.
            if (name.value == acceptedName.value) name.value = state.s("name")
            acceptedName.value = state.s("name")
            acceptedRevision.intValue = state.id("revision")
            group.value = state
            // Drop selected users who are already members.
            val members = state.optJSONArray("memberIds")
            // With no member array the list is empty and the !! never runs. Example: selected
            // {3,5} and members [5,7] leave {3}.
            selected.value = selected.value - List(members?.length() ?: 0) { members!!.getInt(it) }.toSet()
            return true
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine instead of being shown as a load
            // error.
            throw error
        } catch (error: Exception) {
            if (isCurrentRead(version)) {
                group.value = null
                readFailed.value = true
                loadError.value = model.t("无法加载群组，请重试。", "Could not load this group. Retry.")
            }
        } finally {
            // Only the latest read clears refreshing, so an older read cannot end a newer one's
            // busy state.
            if (isCurrentRead(version)) refreshing.value = false
        }
        return false
    }

    // Example: accepted revision 4 while the model already knows 5 rejects the call until a
    // refresh accepts 5.
    fun mutate(
        path: String,
        input: JSONObject,
        leave: Boolean = false,
    ) {
        // Only act on the revision that was last accepted from the server.
        if (!isCurrent() || working.value || refreshing.value || latestState == null ||
            input.id("revision") != acceptedRevision.intValue ||
            (model.groupConversation(channelId)?.id("revision") ?: 0) > acceptedRevision.intValue
        ) return
        // Set before launching, so a second tap hits the working guard above and is ignored.
        working.value = true
        loadError.value = ""
        scope.launch {
            try {
                // Each step after a suspension re-checks currency and stops quietly once the
                // dialog is stale.
                if (!isCurrent()) return@launch
                model.rpc.mutate("dms.$path", input)
                if (!isCurrent()) return@launch
                model.refreshSocial()
                if (isCurrent()) {
                    // After leaving, the dialog closes and, if this channel is the open one,
                    // navigation falls back to the friends tab on the channels page.
                    if (leave) {
                        surface.dismiss(close)
                        if (model.channel == channelId) {
                            model.channel = 0
                            model.tab = "friends"
                            model.page = "channels"
                        }
                        return@launch
                    }
                    val refreshed = refresh()
                    // The selection is cleared only when the follow-up refresh was actually
                    // applied.
                    if (refreshed && isCurrent()) selected.value = emptySet()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!isCurrent()) return@launch
                // For these codes the group is reloaded, and the changed-elsewhere notice replaces
                // any message only if that reload succeeded; otherwise refresh's own error stays.
                if (error is RpcFailure && error.code in setOf("CONFLICT", "FORBIDDEN", "NOT_FOUND")) {
                    val refreshed = refresh()
                    if (refreshed && isCurrent()) {
                        loadError.value = model.t(
                            "群组已在其他设备变更，请核对后重试。",
                            "This group changed on another device. Review changes and retry.",
                        )
                    }
                } else {
                    loadError.value = failureText(model, error, model.t("更新群聊", "Update group chat"))
                }
            } finally {
                // When the dialog is no longer current, working is left as it is.
                if (isCurrent()) working.value = false
            }
        }
    }

    // Runs again when eligibility, busy state or the created channel change, but does nothing
    // while busy or after a channel was created.
    LaunchedEffect(eligible, busy, createdChannel.intValue) {
        // Keep only selections that are still eligible friends.
        if (isCurrent() && !(working.value || refreshing.value) && createdChannel.intValue == 0) {
            selected.value = selected.value.intersect(eligible)
        }
    }
    // Scrolls to the top so a new error message is visible.
    LaunchedEffect(loadError.value) { if (loadError.value.isNotEmpty()) scroll.scrollTo(0) }
    LaunchedEffect(channelId, model.ownId, model.accountGeneration, groupRevision) {
        // Load the group when nothing is loaded yet or a newer revision is known.
        if (channelId != 0 && (group.value == null || groupRevision > acceptedRevision.intValue)) {
            // A pending confirmation built on an older revision is dropped before reloading.
            confirmation.value = null
            refresh()
        }
    }

    val memberIds = latestState?.optJSONArray("memberIds")
    val members = List(memberIds?.length() ?: 0) { index -> memberIds!!.getInt(index) }
    // False when nothing is loaded, unless model.ownId is itself null.
    val owner = latestState?.id("ownerId") == model.ownId

    // Outside taps and back are ignored while a read or change is running.
    FixedSurfaceDialog(
        onDismissRequest = {
            if (isCurrent() && !(working.value || refreshing.value)) surface.dismiss(close)
        },
    ) {
        GroupConversationBody(
            model = model,
            channelId = channelId,
            scroll = scroll,
            busy = busy,
            surface = surface,
            stillCurrent = stillCurrent,
            scope = scope,
            loadError = loadError,
            name = name,
            groupState = group,
            selected = selected,
            owner = owner,
            group = latestState,
            close = close,
            memberIds = members,
            query = query,
            confirmation = confirmation,
            readFailed = readFailed,
            working = working,
            refreshing = refreshing,
            readVersion = readVersion,
            acceptedRevision = acceptedRevision,
            acceptedName = acceptedName,
            createdChannel = createdChannel,
            modelOwnId = model.ownId,
            eligibleFriend = ::eligibleFriend,
            input = ::input,
            mutate = ::mutate,
        )
    }

    // The confirmation is only shown while the dialog is current.
    confirmation.value?.takeIf { isCurrent() }?.let { pending ->
        fun dismissConfirmation() {
            // The identity check keeps a late dismissal from clearing a newer confirmation.
            if (confirmation.value === pending) confirmation.value = null
        }

        FixedConfirmationDialog(
            title = pending.title,
            onDismissRequest = { dismissConfirmation() },
            actions = {
                TextButton(onClick = { dismissConfirmation() }) { GroupCancelButtonLabel(model) }
                Button(
                    enabled = !busy,
                    onClick = {
                        if (isCurrent() && !working.value && !refreshing.value &&
                            confirmation.value === pending
                        ) {
                            // The confirmation closes first; mutate may still return without
                            // acting if its revision guard fails.
                            dismissConfirmation()
                            mutate(pending.path, pending.input, pending.leave)
                        }
                    },
                ) { GroupConfirmButtonLabel(model) }
            },
        ) { Text(pending.body) }
    }
}
