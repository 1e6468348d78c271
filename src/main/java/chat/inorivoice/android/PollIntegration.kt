/*
 * Gates, builds and shows message polls for the Compose chat screen, reading feature flags and
 * channel permissions from the model's bootstrap JSON. The composer sheet keeps a draft per
 * destination, records the reply target in it and sends through the model's RPC mutate call. The
 * draft is dropped only after a positive acknowledgement. The poll card and the voters sheet tie
 * their state to the account generation, channel and revision counters, so a change in any of them
 * gives fresh state. Card reads run only while the card is visible and the UI is in the
 * foreground.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing features object or key counts as unsupported; only an explicit true enables polls.
 */
internal fun pollsSupported(m: InoriModel) = m.bootstrap.optJSONObject("features")?.optBoolean("messagePolls") == true

internal fun pollCreationAllowed(m: InoriModel): Boolean {
    // Needs a selected channel above zero, no message being edited and no posting restriction
    // before looking at channel type or permissions.
    if (!pollsSupported(m) || m.channel <= 0 || m.editing != null || m.postingRestriction() != null) return false
    val ch = m.currentChannel()
    // Polls cannot be created at the top level of a forum channel, only inside a thread.
    val forumTop = ch?.s("type") == "FORUM" && m.thread == null
    if (forumTop) return false
    val perms = m.bootstrap.optJSONObject("channelPermissions")?.optJSONObject(m.channel.toString())?.optJSONObject("permissions")
    // Only an explicit false denies: a missing channel entry or a missing CREATE_POLLS key allows
    // creation, so {} gives true and {"CREATE_POLLS": false} gives false.
    return perms == null || !perms.has("CREATE_POLLS") || perms.optBoolean("CREATE_POLLS")
}

/**
 * Content is empty and files are empty because the poll object carries the message. replyMention
 * is written only when there is a reply and the flag is non-null.
 */
internal fun pollMessageInput(channel: Int, parent: Int?, reply: Int?, poll: JSONObject, clientId: String, replyMention: Boolean? = null) =
    obj("channelId" to channel, "content" to "", "files" to JSONArray(), "poll" to poll, "clientMessageId" to clientId).also {
        parent?.let { value -> it.put("parentMessageId", value) }
        reply?.let { value -> it.put("replyToMessageId", value); replyMention?.let { mention -> it.put("replyMention", mention) } }
    }

@Composable
fun PollComposerSheet(m: InoriModel, close: () -> Unit) {
    val accountGeneration = m.accountGeneration
    val channel = m.channel
    val thread = m.thread
    val threadId = thread?.id()
    // The thread id is part of the key, so a thread and its parent channel keep separate drafts.
    val key = InoriModel.PollDraftKey(m.messageDraftAccountGeneration, channel, threadId)
    // The reply target is captured only when the draft state is first created for this key. A
    // reply already known to be missing is marked deleted at that point.
    val state = remember(key) {
        m.pollDraft(key).also {
            it.captureReply(m.replyMention.takeIf { m.replyMentionSupported }) { m.reply?.id() }
            if (m.replyTargetMissing) m.reply?.let { reply -> it.markReplyDeleted(reply.id()) }
        }
    }
    // True while account, channel and thread are still the ones the sheet was opened for.
    val sameDestination = remember(m, accountGeneration, channel, threadId) {
        { m.accountGeneration == accountGeneration && m.channel == channel && m.thread?.id() == threadId }
    }
    // Checked again on each send: the destination must be unchanged, the model not reconnecting
    // and creation still allowed. A deleted reply blocks sending unless the draft is frozen.
    val valid = remember(sameDestination, m, state) { { sameDestination() && !m.reconnecting && pollCreationAllowed(m) && (!state.replyDeleted || state.frozen) } }
    // If the context changed, sending stops with a CancellationException, and messages.send is
    // never called.
    val send: suspend (JSONObject, String) -> Unit = remember(valid, m, channel, threadId, state, key, sameDestination) {
        { poll, clientId ->
            if (!valid()) throw CancellationException("Poll context changed")
            val response = m.rpc.mutate("messages.send", pollMessageInput(channel, threadId, state.replyId, poll, clientId, state.replyMention))
            // Only a positive Int or Long passes. A value such as 0 or null throws before the
            // draft is discarded, so the draft survives a failed send.
            check(response is Int && response > 0 || response is Long && response > 0L) { "Missing poll publication acknowledgement" }
            m.discardPollDraft(key, state)
            // The composer's reply is cleared only if the user is still on the same account,
            // channel and thread.
            if (sameDestination()) m.run {
                if (sameDestination()) m.reply = null
            }
        }
    }
    // A frozen draft is kept on close. The close callback runs only if the destination is
    // unchanged.
    val onClose = remember(state, m, key, sameDestination, close) { { if (!state.frozen) m.discardPollDraft(key, state); if (sameDestination()) close() } }
    PollEditor(m, state, valid, send, onClose)
}

@Composable
fun MessagePoll(m: InoriModel, message: JSONObject, visible: Boolean = true) {
    val poll = message.optJSONObject("poll") ?: return
    // When polls are unsupported, a bilingual placeholder is shown instead of the card.
    if (!pollsSupported(m)) {
        Text(m.t("投票 · 更新客户端或重新连接以查看。", "Poll · Update or reconnect to view."))
        return
    }
    val accountGeneration = m.accountGeneration
    val channel = m.channel
    val messageId = message.id()
    val accessRevision = m.pollAccessRevision
    // rememberUpdatedState lets the once-remembered read gate see the latest visibility.
    val live = visible && m.uiForeground
    val currentLive by rememberUpdatedState(live)
    val state = remember(accountGeneration, channel, messageId, accessRevision) { PollCardState(poll) { m.accountGeneration == accountGeneration && m.channel == channel && m.pollAccessRevision == accessRevision && pollsSupported(m) } }
    val scope = rememberCoroutineScope()
    var votersIndex by remember(state) { mutableIntStateOf(0) }
    val summaryRevision = poll.optInt("revision")
    val actions = remember(state) {
        // Liveness is checked before and after waiting on the shared read budget, so a card hidden
        // while queued does not read.
        PollActions(messageId, state, beforeRead = {
            if (!currentLive) throw CancellationException("Poll is not visible")
            m.pollReadBudget.acquire()
            if (!currentLive) throw CancellationException("Poll is not visible")
        }, rpc = { method, input, mutation -> if (mutation) m.rpc.mutate(method, input) else m.rpc.query(method, input) })
    }
    LaunchedEffect(state, summaryRevision, live) {
        // The summary is applied even while not live, so hidden cards still track the message's
        // revision.
        state.applySummary(poll)
        if (!live) return@LaunchedEffect
        // Give an already loaded card a short pause before refreshing it.
        if (state.loaded) delay(450)
        // Launched in the composable's scope rather than the effect's, so a refresh in progress is
        // not cancelled when the effect restarts.
        scope.launch { messagePollRefresh(actions) }
    }
    PollCard(m, state, onRefresh = { scope.launch { messagePollRefresh(actions) } }, onVote = { ids -> scope.launch { messagePollVote(actions, ids) } }, onReload = { scope.launch { messagePollReload(actions) } }, onVoters = { votersIndex = it }, onEnd = { scope.launch { messagePollEnd(actions) } })
    // An index of 0 means no sheet. Closing the sheet resets the index to 0.
    if (votersIndex > 0) PollVotersSheet(m, messageId, votersIndex) { votersIndex = 0 }
}

@Composable
fun PollVotersSheet(m: InoriModel, message: Int, option: Int, state: PollVotersState? = null, close: () -> Unit) {
    // When no state is passed in, one is created per account, channel, message, option and context
    // revision, and its validator compares those snapshots with the model.
    val current = state ?: run {
        val accountGeneration = m.accountGeneration
        val channel = m.channel
        val revision = m.messageContextRevision
        remember(accountGeneration, channel, message, option, revision) {
            PollVotersState(message, option, valid = { accountGeneration == m.accountGeneration && channel == m.channel && revision == m.messageContextRevision }) { method, input -> m.rpc.query(method, input) }
        }
    }
    val scope = rememberCoroutineScope()
    LaunchedEffect(current) { current.load() }
    // The load-more row appears only while the state still holds a cursor.
    FixedSurfaceDialog(close) { LazyColumn(Modifier.fillMaxWidth().heightIn(max = 600.dp), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { item { pollVotersItems(m, current, scope) }; items(current.users, key = { it }) { user -> PollVoterItem(m, user) }; if (current.cursor != null) item { PollVotersLoadMore(m, current, scope) }; item { PollVotersClose(close, m) } } }
}
