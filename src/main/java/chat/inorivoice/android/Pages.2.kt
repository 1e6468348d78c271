/*
 * Renders the friends tab as a pull-to-refresh list: a search field, status cards, incoming and
 * outgoing friend requests, conversations, and users the account could start a chat with. Every
 * list is filtered by the saved search query and read from the model on each recomposition. A
 * manual refresh calls the model's social refresh, and an effect watches the social revision to
 * mark the shown data stale again. Each async callback and dialog callback first checks current(),
 * or that the same target is still open, so work that finishes after navigation or a newer dialog
 * changes nothing.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Friends tab: social refresh, search, requests, conversations and users to start a chat with.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsContent(model: InoriModel, surface: MessageCollectionSurface) {

    // Saved across recreation. It filters requests and conversations, and a non-blank value
    // switches the list to search mode.
    var query by rememberSaveable { mutableStateOf("") }

    // Holds the last social revision seen while current. It starts at -1 so the first current run
    // of the effect records the live revision.
    var paintedRevision by remember { mutableLongStateOf(-1L) }

    // Becomes true only after a refresh succeeds while current. It is not saved, so a recreated
    // screen shows the unchecked card again until the next refresh.
    var showingFreshSocial by remember { mutableStateOf(false) }

    // Not saved, and it guards refresh() so overlapping pull or card taps start only one refresh.
    var refreshing by remember { mutableStateOf(false) }

    var refreshFailed by rememberSaveable { mutableStateOf(false) }

    // Holds an other-user id and a conversation id. While it is non-null, the person sheet is
    // shown.
    var personSheet by remember { mutableStateOf<Pair<Long, Int>?>(null) }

    var unblockConfirm by remember { mutableStateOf<Long?>(null) }

    var openGroup by remember { mutableStateOf<Long?>(null) }

    val scope = rememberCoroutineScope()

    val focusManager = LocalFocusManager.current

    val keyboard = LocalSoftwareKeyboardController.current

    // Every async continuation and callback re-checks this. The surface, page or tab may have
    // changed while a suspend call was running.
    fun current() = surface.current() && model.page == "channels" && model.tab == "friends"

    fun tr(key: String) = socialText(model, key)
    fun tr(pick: (SocialStrings) -> String) = pick(SocialStrings(model))

    // Clears the earlier failure before starting, so the error card hides while a new attempt
    // runs.
    fun refresh() {
        if (current() && !refreshing) {
            refreshing = true
            refreshFailed = false
            scope.launch {
                try {
                    // Gets current as a lambda so the model can check it again as it goes.
                    model.refreshSocial { current() }
                    if (current()) showingFreshSocial = true
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it ends the coroutine instead of being shown as
                    // a refresh failure.
                    throw error
                } catch (error: Exception) {
                    if (current()) refreshFailed = true
                } finally {
                    // Runs on success and failure alike, and always clears the spinner.
                    refreshing = false
                }
            }
        }
    }

    fun matches(item: JSONObject): Boolean {
        // Takes the name from the embedded user, then otherUser, then a model lookup by userId.
        // Groups use their own name instead.
        val user = item.optJSONObject("user") ?: item.optJSONObject("otherUser") ?: model.user(item.id("userId"))
        val name = if (item.s("kind") == "group") item.s("name") else user.s("name")
        // A blank query trims to "", and contains("") is true, so every item passes while
        // browsing.
        return name.contains(query.trim(), ignoreCase = true)
    }

    // Users matching the search that are not the own account, not blocked and have no direct conversation yet.
    fun startableUsers(): List<JSONObject> {
        // Returns nothing for a blank query, so the start-chat section appears only while
        // searching.
        if (query.isBlank()) return emptyList()
        return model.users.filter { user ->
            user.id() != model.ownId &&
                model.relations.s(user.id().toString()) != "blocked" &&
                user.s("name").contains(query.trim(), ignoreCase = true) &&
                model.conversations.none { it.s("kind") != "group" && it.id("userId") == user.id() }
        }
    }

    // Requests with any other status appear in neither list.
    val incoming = model.requests.filter { it.s("status") == "incoming" }.filter(::matches)
    val outgoing = model.requests.filter { it.s("status") == "outgoing" }.filter(::matches)

    // Groups first, then the most recent conversations.
    val convs = model.conversations.filter(::matches).sortedWith(
        compareByDescending<JSONObject> { if (it.s("kind") == "group") 1 else 0 }
            .thenByDescending { conversationSortTime(it) }
    )

    val startable = startableUsers()

    // In search mode the request sections are skipped, and only conversations and startable users
    // are listed.
    val browsing = query.isBlank()

    // A newer social revision makes the list shown after the last refresh stale again.
    LaunchedEffect(current(), model.social.revision) {
        // Does nothing when off-screen or when the revision is unchanged, so an unrelated
        // recomposition never clears the fresh state.
        if (!current() || model.social.revision == paintedRevision) return@LaunchedEffect
        paintedRevision = model.social.revision
        // A revision change seen while a refresh is still running keeps the fresh flag. That
        // refresh's own update must not mark its result stale.
        if (showingFreshSocial && !refreshing) showingFreshSocial = false
    }

    Column(modifier = Modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Built from the filtered lists, so a search with no hits also shows the empty card.
            // startable is always empty while browsing.
            val empty = (!browsing || incoming.isEmpty() && outgoing.isEmpty()) && convs.isEmpty() && startable.isEmpty()
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("friends-list"),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        label = { Text(tr("friends.search")) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            focusManager.clearFocus()
                            keyboard?.hide()
                        }),
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                    )
                }
                item {
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Tapping this card, or the error card below, runs the same guarded
                        // refresh as the pull gesture.
                        if (!showingFreshSocial) {
                            InfoCard(tr("friends.unchecked"), null, Modifier.fillMaxWidth().clickable { refresh() })
                        }
                        if (refreshFailed) {
                            InfoCard(tr("friends.refreshFailed"), InoriError, Modifier.fillMaxWidth().clickable { refresh() })
                        }
                    }
                }

                if (browsing) {
                    item {
                        if (incoming.isNotEmpty()) {
                            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                FriendsSectionTitle(tr("requests.incoming"))
                                incoming.forEach { request ->
                                    val friend = model.user(request.id())
                                    SocialPersonCard(tr("requests.incoming"), friend) {
                                        // Runs in the composition scope with no current() check,
                                        // so the request goes through even if the user navigates
                                        // away.
                                        TextButton(onClick = { scope.launch { model.acceptFriend(request.id()) } }) { Text(tr("requests.accept")) }
                                    }
                                }
                            }
                        }
                    }
                    item {
                        if (outgoing.isNotEmpty()) {
                            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                FriendsSectionTitle(tr("requests.outgoing"), Modifier.padding(top = 12.dp))
                                outgoing.forEach { request ->
                                    val friend = model.user(request.id())
                                    SocialPersonCard(friend.s("name"), friend) {
                                        TextButton(onClick = { scope.launch { model.cancelFriendRequest(request.id()) } }) { Text(tr("requests.cancel")) }
                                    }
                                }
                            }
                        }
                    }
                }

                if (convs.isNotEmpty()) {
                    item {
                        // The top gap is only added when a request section could appear above this
                        // title.
                        FriendsSectionTitle(tr("text.conversations"), Modifier.padding(top = if (incoming.isEmpty() && outgoing.isEmpty()) 0.dp else 12.dp))
                    }
                }
                // channelId is the lazy-list key, so each conversation must carry a distinct one.
                items(convs, key = { it.id("channelId") }) { conversation ->
                    val conversationId = conversation.id("channelId")
                    ConversationCard(model, conversation, Modifier.clickable {
                        // Groups open the in-place group dialog. Direct conversations go to the
                        // model's openConversation.
                        if (conversation.s("kind") == "group") openGroup = conversationId.toLong() else model.openConversation(conversationId)
                    })
                }

                if (startable.isNotEmpty()) {
                    item {
                        // The gap is added only when some earlier section is non-empty.
                        FriendsSectionTitle(tr("chat.startTitle"), Modifier.padding(top = if (incoming.isNotEmpty() || outgoing.isNotEmpty() || convs.isNotEmpty()) 12.dp else 0.dp))
                    }
                    // The "person:" prefix keeps these keys apart from the conversation keys in
                    // the same list.
                    items(startable, key = { "person:${it.id()}" }) { friend ->
                        SocialPersonCard(friend.s("name"), friend, Modifier.clickable {
                            // Focus and keyboard are cleared before navigating, so the IME does
                            // not stay open over the conversation.
                            focusManager.clearFocus()
                            keyboard?.hide()
                            model.openDm(friend)
                        })
                    }
                }

                if (empty) {
                    item {
                        InfoCard(tr("friends.empty"), null, Modifier.fillMaxWidth().padding(top = 20.dp))
                    }
                }
            }
        }
    }

    // isCurrent and onDismiss compare against the captured user id. A callback from a sheet that
    // was replaced cannot close the newer one.
    personSheet?.let { (otherUserId, conversationId) ->
        PersonActionSheet(
            model = model,
            otherUserId = otherUserId,
            conversationId = conversationId,
            isCurrent = { surface.current() && personSheet?.first == otherUserId },
            onDismiss = { if (surface.current() && personSheet?.first == otherUserId) personSheet = null },
        )
    }

    // The same captured-id check applies here: dismissing applies only while this group is still
    // the one open.
    openGroup?.let { conversationId ->
        GroupDialog(
            model,
            conversationId,
            isCurrent = { surface.current() && openGroup == conversationId },
            onDismiss = { if (surface.current() && openGroup == conversationId) openGroup = null },
        )
    }

    unblockConfirm?.let { userId ->
        ConfirmDialog(
            title = tr { it.friendsActionsUnblock },
            message = tr { it.dmUnblockConfirm },
            confirmLabel = tr { it.friendsActionsUnblock },
            destructive = true,
            onConfirm = {
                if (surface.current() && unblockConfirm == userId) {
                    // The state is cleared before launching, so the dialog closes at once. A
                    // second confirm tap then fails the equality check and cannot unblock twice.
                    unblockConfirm = null
                    scope.launch { model.unblockUser(userId) }
                }
            },
            onDismiss = { if (surface.current() && unblockConfirm == userId) unblockConfirm = null },
        )
    }
}
