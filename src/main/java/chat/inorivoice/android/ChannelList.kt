/*
 * The shown community's channel list on the home screen: the search row with the quick switch and
 * server menu buttons, then the channels without a category and each category under a header that
 * collapses it. Text and forum rows show their unread count and open the chat page, with the toggle
 * and tree of their threads and private discussions beneath; voice rows come from VoiceChannel with
 * their members. A long press opens the channel's actions (mark read,
 * notification settings, copy link) or the category's (mark read). The list follows new messages
 * so its unread counts stay current. Search filters by name and ignores collapsing.
 */
package chat.inorivoice.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Composes the list from model state on every recomposition. The search text, the collapsed map
 * and the discussion sidebar are keyed on the account generation and community, so switching
 * either starts them fresh. Dialogs are driven by the three action states declared below.
 */
@Composable
fun ChannelList(model: InoriModel, active: Boolean, quickSwitch: () -> Unit, serverOptions: () -> Unit) {
    val community = model.community
    val accessRevision = model.pollAccessRevision
    val generation = model.accountGeneration
    // Saveable and keyed on generation and community, so the search survives recreation but
    // empties when the account or community changes.
    val query = rememberSaveable(generation, community) { mutableStateOf("") }
    // Maps a category id to true while it is collapsed. It is plain remember, so collapsing is
    // lost when the activity is recreated.
    val collapsed = remember(generation, community) { mutableStateMapOf<Int, Boolean>() }
    // Every click handler checks owner.current(), so actions from a replaced list do nothing.
    val owner = rememberMessageCollectionSurface(model, "channel-list:$community")
    // Keyed on owner, so a new owner drops a channel dialog that was open.
    val actionChannel = remember(owner) { mutableStateOf<JSONObject?>(null) }
    // Bumped on every long press. The dialog captures the value at opening and hands both the
    // captured and live value to its buttons.
    val actionRevision = remember { mutableIntStateOf(0) }
    val actionCategory = remember(owner) { mutableStateOf<JSONObject?>(null) }
    // Holds the channel id whose notification dialog is open; 0 means none.
    val notificationChannel = remember(owner) { mutableIntStateOf(0) }
    val reducedMotion = LocalReducedMotion.current
    // The discussion rows under each channel; expanded directories reload with each new session.
    val sidebar = remember(generation, community, accessRevision) { ChannelDiscussionSidebar(model) }
    val discussionScope = rememberCoroutineScope()
    // Runs again whenever the sidebar is rebuilt or a new session starts.
    LaunchedEffect(sidebar, model.sessionGeneration) { with(LoadExpandedDirectories(sidebar)) { invoke() } }
    val context = LocalContext.current
    // A message from someone else changes an unread count, so the structure is reloaded.
    val session = model.sessionGeneration
    // Keyed on login state and session, so each change unsubscribes the old listener and
    // subscribes again.
    DisposableEffect(model.loggedIn, session) {
        // Stays null until subscribe returns. A disposal before that point leaves nothing to
        // unsubscribe.
        var subscription: Int? = null
        val job = model.scope.launch {
            try {
                // When logged out, no subscription is made and the job simply ends.
                if (model.loggedIn) subscription = model.rpc.subscribe("messages.onChange") { data ->
                    if (jo(data).optJSONObject("message")?.id("userId")?.let { it != model.ownId } == true) {
                        // The session was captured when the effect started, so an event arriving
                        // after a newer session began triggers no refresh.
                        model.scope.launch { if (session == model.sessionGeneration) model.refreshStructure() }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so job.cancel() works. Any other failure is swallowed
                // and leaves the list without live unread updates.
                throw e
            } catch (e: Exception) {
            }
        }
        // On disposal, the job is cancelled and an existing subscription is removed.
        ChannelListDisposableEffect { job.cancel(); subscription?.let(model.rpc::unsubscribe) }
    }
    // Trimmed, so a search of only spaces behaves like no search.
    val needle = query.value.trim()
    // A community of 0 or less shows no channels. Channels carrying a privateDiscussion object
    // never get their own row.
    val shown = model.channels.filter {
        community > 0 && it.id("communityId") == community && it.optJSONObject("privateDiscussion") == null &&
            (needle.isEmpty() || it.s("name").contains(needle, ignoreCase = true))
    }
    // The synthetic group with id 0 comes first and holds channels without a category. A channel
    // whose categoryId matches no listed category belongs to no group and is never drawn.
    val groups = listOf(obj("id" to 0)) + model.categories.filter { it.id("communityId") == community }
    LazyColumn(
        Modifier.fillMaxSize().testTag("channel-list"),
        contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = localNavigationListBottom.current + 88.dp),
    ) {
        item(key = "search") { ChannelListSearchItem(model, query, active, quickSwitch, serverOptions)(this) }
        for (group in groups) {
            val rows = shown.filter { it.id("categoryId") == group.id() }
            // Group 0 has no header row.
            if (group.id() > 0) {
                // While searching, a category with no matches loses its header too. Without a
                // search, empty categories still show one.
                if (needle.isNotEmpty() && rows.isEmpty()) continue
                item(key = "category:${group.id()}") {
                    ChannelCategoryHeader(model, group, active, owner, actionCategory, collapsed, reducedMotion)
                }
            }
            // The header stays visible; collapsing hides only the rows, and only when no search is
            // active.
            if (needle.isEmpty() && collapsed[group.id()] == true) continue
            for (ch in rows) {
                item(key = "channel:${ch.id()}") {
                    // Voice rows get no long-press actions and no discussion tree here.
                    if (ch.s("type") == "VOICE") VoiceChannel(model, ch)
                    else Column {
                        ChannelRow(model, ch, active) {
                            // A long press from an inactive list or a stale owner opens nothing.
                            if (active && owner.current()) {
                                actionRevision.intValue++
                                actionChannel.value = ch
                            }
                        }
                        ChannelDiscussionToggle(model, ch, active, owner, sidebar, discussionScope)
                    }
                }
                // The thread rows are separate list items placed after the channel's item, not
                // inside its Column.
                channelDiscussionTree(model, ch, active, owner, sidebar, discussionScope)
            }
        }
        // With no matching channels, this row follows any category headers that were still drawn.
        if (shown.isEmpty()) item(key = "empty") { ChannelListNoChannelsItem(model, query)(this) }
    }
    actionChannel.value?.let { ch ->
        val opened = actionRevision.intValue
        FixedConfirmationDialog(ch.s("name"), { actionChannel.value = null }, {
            ChannelListActionButtons(actionChannel, active, owner, model, community, accessRevision, ch, opened, actionRevision)()
        }) {
            ChannelListConfirmContent(model, active, owner, community, accessRevision, actionChannel, ch, opened, notificationChannel, context, actionRevision)()
        }
    }
    // Dismissing the dialog clears actionCategory, which removes it.
    actionCategory.value?.let { category ->
        FixedConfirmationDialog(category.s("name"), { actionCategory.value = null }, {
            ActionCategoryButtons(actionCategory, active, owner, model, community, accessRevision, category, generation)()
        }) {
            Text(model.t("将此分类的现有消息标记为已读。", "Mark this category's existing messages as read."))
        }
    }
    // Setting the id back to 0 from the dialog's close callback hides it.
    if (notificationChannel.intValue != 0) {
        // The scope string is "channel:" plus the id, for example "channel:42". The dialog checks
        // owner.current() for validity.
        NotificationScopeDialog(model, "channel:${notificationChannel.intValue}", { owner.current() }) { notificationChannel.intValue = 0 }
    }
}

/** A text or forum channel: its icon, its name (bold while unread) and the unread count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChannelRow(m: InoriModel, ch: JSONObject, active: Boolean, actions: () -> Unit) {
    // Only the plain channel view counts as selected; while a thread is open, the row is not
    // highlighted.
    val selected = m.page == "chat" && m.channel == ch.id() && m.thread == null
    // A channel without an unread field counts as 0.
    val unread = ch.optInt("unread")
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .then(if (selected) Modifier.background(MaterialTheme.colorScheme.selectedRowColor) else Modifier)
            .combinedClickable(enabled = active, onLongClickLabel = m.t("频道操作", "Channel actions"), onLongClick = actions) {
                // A plain tap opens the channel, while the long press goes to actions.
                m.openChannel(ch.id(), userInitiated = true)
            }
            .semantics { this.selected = selected }
            .heightIn(min = 40.dp).padding(horizontal = 8.dp, vertical = 4.dp).testTag("channel-${ch.id()}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any type other than FORUM gets the tag icon.
        Icon(if (ch.s("type") == "FORUM") InoriIcons.forum else InoriIcons.tag, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            ch.s("name"), Modifier.weight(1f).padding(start = 8.dp),
            color = if (unread > 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (unread > 0) FontWeight.Bold else null, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Zero or negative counts draw no badge, matching the plain weight above.
        if (unread > 0) Badge(Modifier.testTag("channel-unread-${ch.id()}")) { MentionBadgeText(unread) }
    }
}
