/*
 * Renders the friends page as a lazy list, pulled down to refresh: the search field with its
 * add-friend button, the friends directory and new-group entries, then matching conversations,
 * online friends and users a chat can be started with, plus dialogs that open when their state is
 * set. A launched effect
 * reloads data through refresh when the surface, page or tab changes, and the loading, ready and
 * failed flags it fills decide the status line. Each dialog is driven by a nullable state holding
 * its id. Its callbacks are remembered per id and call surface.commit with a check that the state
 * still holds that id, so a callback from a dialog that was replaced or closed does nothing.
 */
package chat.inorivoice.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FriendsContent(
    model: InoriModel,
    surface: MessageCollectionSurface,
    search: MutableState<String>
) {
    // When true, the start section appears and disappears with no transition.
    val reduceMotion = LocalReducedMotion.current
    val addRequest = remember { mutableLongStateOf(0L) }
    val addFriend = remember { mutableStateOf<Long?>(null) }
    // Holds a group id and its member count; while non-null, GroupConversationDialog is shown for
    // that group.
    val group = remember { mutableStateOf<Pair<Long, Int>?>(null) }
    val groupAdd = remember { mutableStateOf<Long?>(null) }
    // Starts as "friend" and is passed to FriendsDirectory, which receives the state itself rather
    // than its value.
    val friendAddKind = remember { mutableStateOf("friend") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The loading, failed and ready flags are handed to refresh, and the empty flag and status
    // line below read them.
    val loading = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val page = model.page
    val tab = model.tab
    // The effect restarts whenever surface, page or tab changes, and refresh runs only if current
    // reports this surface as current.
    LaunchedEffect(surface, page, tab) {
        if (friendsContentCurrent(surface, model)) {
            friendsContentRefresh(scope, surface, model, loading, failed, ready)
        }
    }
    // A blank search keeps every conversation, because contains on an empty string is always true.
    val cleanSearch = search.value.trim()
    val conversations = model.conversations
        .filter {
            // The other user is taken from the embedded user, then otherUser, then a model lookup
            // by userId.
            val user = it.optJSONObject("user") ?: it.optJSONObject("otherUser")
                ?: model.user(it.id("userId"))
            // Groups are matched by their own name, direct chats by the other user's name
            val title = if (it.s("kind") == "group") it.s("name") else user.s("name")
            title!!.contains(cleanSearch, ignoreCase = true)
        }
    // The online list is built only when the search is blank, so typing "al" hides the Online
    // header entirely.
    val online = if (cleanSearch.isBlank()) {
        model.users.filter {
            // The relation is looked up under the user id as a string, and a friend counts only
            // with status online, idle or dnd; an offline friend is left out.
            model.relations.s(it.id().toString()) == "friend" && it.s("status") in listOf("online", "idle", "dnd")
        }
    } else {
        emptyList()
    }
    val startable = startableUsers(model, search)
    // Empty is true only after a load ends without failure and nothing matched, which keeps the
    // start section visible.
    val empty = conversations.isEmpty() && startable.isEmpty() && !loading.value &&
        !failed.value && ready.value
    // Pulling the list down runs the same guarded refresh as the effect above.
    PullToRefreshBox(loading.value, RefreshAction(scope, surface, model, loading, failed, ready), Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("friends-list"),
            contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, 12.dp + localNavigationListBottom.current)
        ) {
            // The search field, with the add-friend button that opens the username form below.
            item { FriendsSearchHeader(focusManager, keyboard, surface, search, model, addRequest, addFriend)(this) }
            if (cleanSearch.isBlank()) item {
                ActionRow(InoriIcons.group, model.t("我的好友", "Your friends")) {
                    if (surface.current()) groupAdd.value = ++addRequest.longValue
                }
                ActionRow(InoriIcons.groups, model.t("新建群聊", "New group")) {
                    if (surface.current()) group.value = 0L to 0
                }
            }
            record(group, conversations) { conversation ->
                val user = conversation.optJSONObject("user") ?: conversation.optJSONObject("otherUser")
                    ?: model.user(conversation.id("userId"))
                GroupMemberRow(
                    model.conversationAvatar(conversation),
                    conversation.conversationTitle(model),
                    "",
                    shape = FriendRowShape,
                    onFocus = {
                        if (surface.current()) {
                            // The row acts only while the surface is current; otherwise the handler
                            // yields false.
                            model.direct(user)
                            model.page = Page.Friends
                        } else {
                            false
                        }
                    },
                    onLongFocus = null,
                    onClick = {
                        if (surface.current()) {
                            openConversation(model, conversation, FriendsListTab)
                        } else {
                            false
                        }
                    }
                )
            }
            // The header is added only when at least one online friend exists.
            section(online.isNotEmpty(), model.t("在线", "Online")) {
                item { SectionTitle(it) }
            }
            // Online friends use the same row layout, and focusing one opens a DM through openDm.
            record(group, online) { user ->
                GroupMemberRow(
                    model.avatar(user),
                    model.t("和 ${user.optString("name", user.optString("username"))} 私聊", "DM with ${user.optString("name", user.optString("username"))}"),
                    "",
                    shape = FriendRowShape,
                    onFocus = {
                        if (surface.current()) {
                            model.openDm(user)
                        } else {
                            false
                        }
                    },
                    onLongFocus = null
                )
            }
            item {
                // The section stays visible while startable users exist or the list is confirmed
                // empty.
                AnimatedVisibility(
                    startable.isNotEmpty() || empty,
                    enter = if (reduceMotion) EnterTransition.None else animateSurface(MessageSectionInEase),
                    exit = if (reduceMotion) ExitTransition.None else shrinkIn(spring(stiffness = UiSpringStiffness)) + fadeOut()
                ) {
                    Column {
                        SectionTitle(model.t("开始对话", "Start a conversation"))
                        startable.forEach { username ->
                            val user = model.directoryUser(username, surface)
                            // The display name falls back from name to username to the raw search
                            // entry, and blank values are skipped: name "" with username "ann" gives
                            // "ann".
                            val displayName = user?.opt("name")?.toString()?.takeIf(String::isNotBlank)
                                ?: user?.opt("username")?.toString()?.takeIf(String::isNotBlank)
                                ?: username
                            GroupMemberRow(
                                user?.let(model::avatar) ?: ServerBranding.appLogoModel(),
                                displayName,
                                "",
                                shape = FriendRowShape,
                                onFocus = {
                                    if (surface.current()) {
                                        if (user != null) model.direct(user)
                                        // With no directory user, a placeholder user is built from an
                                        // id derived from the display name's hash, so the same name
                                        // always gives the same id, and the same placeholder is
                                        // opened.
                                        model.rememberUser(user ?: model.user((-9000L - (displayName.hashCode() and 0x3FFFFFFF)).toInt()))
                                        openConversation(model, user ?: model.user((-9000L - (displayName.hashCode() and 0x3FFFFFFF)).toInt()), FriendsListTab)
                                    } else {
                                        false
                                    }
                                },
                                onLongFocus = null
                            )
                        }
                        when {
                            // Loading, or not yet ready, wins over failure, so the failure text
                            // appears only once loading has ended.
                            loading.value || !ready.value -> model.t("正在读取你的好友……", "Loading your friends…")
                            failed.value -> model.t("好友暂时不可用，请重新登录后重试。", "Friends are temporarily unavailable. Sign in again, then retry.")
                            else -> null
                        }?.let { text -> MutedLine(text, modifier = Modifier.padding(vertical = 4.dp)) }
                    }
                }
            }
        }
    }
    group.value?.let { (groupId, memberCount) ->
        key(groupId) {
            // key(groupId) drops remembered state when another group replaces the open one.
            GroupConversationDialog(model, groupId.toInt(), remember(surface, groupId) {
                { surface.commit { (group.value?.first?.let { it == groupId } ?: false) } }
            }, remember(surface, groupId) {
                { if (surface.commit { (group.value?.first?.let { it == groupId } ?: false) }) group.value = null }
            })
        }
    }
    groupAdd.value?.let { directory ->
        key(directory) {
            // The dismiss callback clears groupAdd only if it still holds this directory id.
            FriendsDirectory(model, friendAddKind, remember(surface, directory) {
                { surface.commit { groupAdd.value == directory } }
            }, remember(surface, directory) {
                { if (surface.commit { groupAdd.value == directory }) groupAdd.value = null }
            })
        }
    }
    addFriend.value?.let { serial ->
        key(serial) {
            // key(serial) gives each add-friend request its own form instance and confirm key.
            ConfirmedTextForm(
                m = model,
                title = model.t("添加好友", "Add friend"),
                labels = listOf(model.t("用户名", "Username")),
                close = remember(surface, serial) {
                    { if (surface.commit { addFriend.value == serial }) addFriend.value = null }
                },
                surfaceName = "friend-request:$serial",
                saved = remember(surface, serial, scope, model) {
                    {
                        // Confirming clears the dialog and then reloads relationships in the
                        // composable's scope.
                        if (surface.commit { addFriend.value == serial }) {
                            addFriend.value = null
                            scope.launch { model.refreshRelations() }
                        }
                    }
                },
                submit = remember<suspend (List<String>) -> Unit>(surface, serial, model) {
                    { results ->
                        // Only sends while this dialog instance is still the open one
                        val username = if (surface.current() && addFriend.value == serial) {
                            // The only field is the username, so the first result holds it.
                            results[0]
                        } else {
                            // Throwing cancellation stops the request from being sent once the
                            // dialog is closed or replaced.
                            throw CancellationException("Friend request expired")
                        }
                        // The request is sent as a relationships.request mutation with the entered
                        // username.
                        model.rpc.mutate("relationships.request", obj("username" to username))
                    }
                }
            )
        }
    }
}
