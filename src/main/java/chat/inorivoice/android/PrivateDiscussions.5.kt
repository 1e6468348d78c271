/*
 * Holds the state and handlers for the private-discussion management pane, and renders a status
 * line for the current private discussion. PrivateDiscussionsPane keeps everything in remembered
 * Compose state. A member change goes through m.rpc, then either clears the pane after you leave
 * or queues a CommittedRefresh that refreshDirectory consumes. Whenever retirement is observed,
 * every request token is bumped at once. PrivateDiscussionStatus reads only the current channel's
 * privateDiscussion object.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PrivateDiscussionsPane(m: InoriModel, close: () -> Unit) {
    // A refresh that was committed after a membership change; preserveName keeps the unsaved name draft.
    class CommittedRefresh(val channelId: Int, val removed: Boolean, val preserveName: Boolean)

    // Holds the loaded discussion JSON; its "thread" object supplies the channelId, name and
    // revision used by mutations.
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val detailCopy = remember { mutableStateOf<JSONObject?>(null) }
    val detailOpen = remember { mutableStateOf(false) }
    val detailLoading = remember { mutableStateOf(false) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val pane = remember { mutableStateOf<String?>(null) }
    val nameDraft = remember { mutableStateOf("") }
    val selectedIds = remember { mutableStateOf(setOf<Int>()) }
    val rangeAnchor = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val draftName = remember { mutableStateOf("") }
    val confirmClose = remember { mutableStateOf(false) }
    // These counters are incremented together by cancelTokens, which also clears
    // nameRequestTarget.
    val requestToken = remember { mutableStateOf(0) }
    val actionToken = remember { mutableStateOf(0) }
    val mutationEpoch = remember { mutableStateOf(0) }
    val nameRequestToken = remember { mutableStateOf(0) }
    val nameRequestTarget = remember { mutableStateOf("") }
    val nameStatus = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val committedRefresh = remember { mutableStateOf<CommittedRefresh?>(null) }
    val retired = remember { mutableStateOf(false) }
    val retiredNotice = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val activeSurface = rememberMessageCollectionSurface(m, m.channel to "private-discussions-pane")
    // Captured at first composition, so current() turns false if the model later reports a
    // different account.
    val ownId = remember { m.ownId }
    val manageable = m.can("privateThreads.manageable")
    // Management stays available only while the capability is granted and the model is not
    // degenerate.
    fun canRetire(): Boolean = manageable && !isDegenerate(m)

    // The pane still belongs to the surface and account it was opened for.
    fun current(): Boolean = activeSurface.current() && m.ownId == ownId

    // A missing saved name counts as empty; e.g. saved "ops" with draft "ops2" gives true. Without
    // a loaded thread there is never a draft.
    fun hasNameDraft(): Boolean {
        val thread = detail.value?.optJSONObject("thread") ?: return false
        return nameDraft.value != (s(thread, "name") ?: "")
    }

    // Any missing piece of the open detail (closed, still loading, no selection, no pane or no
    // payload) makes mutations return early.
    fun detailStale(): Boolean =
        !detailOpen.value || detailLoading.value || selectedId.value == null || pane.value == null || detail.value == null

    // Consumes at most one pending refresh, and only while the pane is current; otherwise the
    // refresh stays queued. It clears the multi-selection and range anchor, keeps the name draft
    // when asked to, and snapshots detail into detailCopy.
    suspend fun refreshDirectory() {
        val refresh = committedRefresh.value ?: return
        if (!current()) return
        selectedIds.value = emptySet()
        rangeAnchor.value = null
        if (!refresh.preserveName) nameDraft.value = ""
        detailCopy.value = detail.value
        committedRefresh.value = null
    }

    // Empties all selection, detail and name state. The open channel is dropped only when
    // requested and only if it is still this channel.
    fun reconcileRemoval(
        channelId: Int,
        removeFromSelectedChannel: Boolean,
        defer: Boolean
    ): Unit {
        detailCopy.value = null
        committedRefresh.value = null
        selectedId.value = null
        detail.value = null
        pane.value = null
        nameDraft.value = ""
        nameStatus.value = ""
        if (removeFromSelectedChannel && m.channel == channelId) m.removePrivateDiscussionAccess(channelId)
        if (defer) {
            scope.launch {
                refreshDirectory()
            }
        }
    }

    // Adds or removes a member of the selected discussion; leaving it yourself reconciles the pane instead.
    suspend fun member(userId: Int, joined: Boolean) {
        // Joining needs an open detail pane; every call also passes the stale check below.
        if (joined && !detailOpen.value) return
        if (detailStale()) return
        val thread = detail.value?.optJSONObject("thread") ?: return
        val channelId = id(thread, "channelId")
        val leavingSelf = userId == m.ownId && !joined
        val retainsAccessAfterLeave = detail.value?.optBoolean("retainsAccessAfterLeave") == true
        val expectedEpoch = mutationEpoch.value
        val expectedSelection = selectedId.value
        // expectedRevision sends the thread revision the pane last loaded along with the change.
        busy.value = true
        val result = try {
            jo(
                m.rpc.mutate(
                    "threads.changePrivateMember",
                    obj(
                        "channelId" to channelId,
                        "userId" to userId,
                        "joined" to joined,
                        "expectedRevision" to thread.optInt("revision")
                    )
                )
            )
        } finally {
            busy.value = false
        }
        // Leaving yourself skips the current() check. The server's retainsAccess decides whether
        // the surface selection is cleared, falling back to the detail's retainsAccessAfterLeave;
        // e.g. false clears a selection of that channel.
        if (leavingSelf) {
            reconcileRemoval(channelId, !result.optBoolean("retainsAccess", retainsAccessAfterLeave), false)
            return
        }
        if (!current() || mutationEpoch.value != expectedEpoch || selectedId.value != expectedSelection) return
        // Records whether an unsaved name draft exists at commit time, so refreshDirectory keeps
        // it.
        committedRefresh.value = CommittedRefresh(channelId, false, hasNameDraft())
        refreshDirectory()
    }

    // Returns true while management is allowed. Otherwise it marks the pane retired and builds a
    // notice from the localized text, adding the sanitised model error on a new line when it is
    // non-empty.
    fun observeRetirement(): Boolean {
        if (canRetire()) return true
        retired.value = true
        retiredNotice.value = listOfNotNull(
            m.t("处于限制模式或 Namespace 缺失；私密讨论串管理已停用", "Restricted or missing Namespace; private-discussion management is unavailable"),
            messageSanitise(m.error)?.takeIf(String::isNotEmpty)?.let { "\n$it" }
        ).joinToString("")
        return false
    }

    val cancelTokens = {
        requestToken.value += 1
        mutationEpoch.value += 1
        actionToken.value += 1
        nameRequestTarget.value = ""
        nameRequestToken.value += 1
    }
    // There is one effect per key, so a change in capability, session or open channel
    // re-runs the retirement check; when retired, all tokens are bumped.
    listOf<Any?>(canRetire(), m.sessionGeneration, m.channel).forEach { token ->
        LaunchedEffect(token) {
            if (!observeRetirement()) cancelTokens()
        }
    }

    // Closes the pane, asking for confirmation first while unsaved input remains.
    fun dismiss() {
        // A surface that is not current ignores the request. A current surface whose pane belongs
        // to another account closes without confirmation.
        if (!activeSurface.current()) return
        if (!current()) {
            activeSurface.dismiss(close)
            return
        }
        // The pane never closes while busy. A second dismiss while the prompt is shown only hides
        // the prompt.
        if (busy.value) return
        if (confirmClose.value) {
            confirmClose.value = false
            return
        }
        // A pending refresh's recorded flag overrides the live comparison until refreshDirectory
        // consumes it.
        val preserveName = committedRefresh.value?.preserveName ?: hasNameDraft()
        if (draftName.value.isNotEmpty() || selectedIds.value.isNotEmpty() || preserveName) {
            confirmClose.value = true
            return
        }
        activeSurface.dismiss(close)
    }
}

/** Management needs the community the discussion lives in; without it the model is degenerate. */
private fun isDegenerate(m: InoriModel): Boolean = m.communities.none { it.id() == m.community }

/** The error text without control characters, or null when nothing is left. */
private fun messageSanitise(text: String): String? = text.filter { it == '\n' || !it.isISOControl() }.trim().takeIf { it.isNotEmpty() }

@Composable
fun PrivateDiscussionStatus(m: InoriModel) {
    // Renders nothing unless the current channel carries a privateDiscussion object.
    val discussion = m.currentChannel()?.optJSONObject("privateDiscussion") ?: return
    // The parent is looked up in the loaded channel list; if it is absent, its label is omitted.
    val parent = m.channels.firstOrNull { id(it) == id(discussion, "parentChannelId") }
    val title = m.t("私密讨论串", "Private discussion")
    val parentName = parent?.let { s(it, "name") }?.let { "#$it" }
    // Null parts are dropped before joining with " · ", e.g. "Private discussion · #general ·
    // Locked · Read-only…".
    val text = listOfNotNull(
        title,
        parentName,
        if (discussion.optBoolean("archived")) m.t("已归档", "Archived") else null,
        if (discussion.optBoolean("locked")) m.t("已锁定", "Locked") else null,
        if (discussion.optBoolean("archived") || discussion.optBoolean("locked")) {
            // The read-only hint appears once whether the discussion is archived, locked or both.
            m.t("普通成员只读，请联系讨论管理者。", "Read-only for regular members. Contact a discussion moderator.")
        } else {
            null
        }
    ).joinToString(" · ")
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.labelMedium
    )
}
