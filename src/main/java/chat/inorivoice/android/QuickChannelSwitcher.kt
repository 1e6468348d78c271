/*
 * Builds the quick-switch dialog that lets the user jump to a channel, direct message, voice
 * channel or server by typing a filter. quickChannelChoices turns the model's channels and
 * communities plus the query into an ordered list of QuickChannel rows; the dialog recomputes it
 * on every recomposition and again right before acting. QuickChannelSwitcher takes a message
 * collection surface and keys the dialog state to it. Every action is gated on both the surface
 * and the caller's stillCurrent check. Leaving the dialog goes through surface.dismiss, whose
 * block clears focus, hides the keyboard, calls close and then changes the model's navigation
 * fields.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Reads only the model and the query, so calling it twice with the same state yields the same rows
 * in the same order.
 */
fun quickChannelChoices(m: InoriModel, query: String): List<QuickChannel> {
    val raw = query.trim()
    // Leading # narrows to text channels, @ to direct messages, ! to voice channels, * to servers only
    val prefix = raw.firstOrNull()?.takeIf { it == '#' || it == '@' || it == '!' || it == '*' }
    // For "# general" the prefix is '#' and the needle is "general"; a lone "#" gives an empty
    // needle, which matches every row of that kind.
    val needle = if (prefix == null) raw else raw.drop(1).trim()
    val channels = m.channels.mapNotNull { channel ->
        val id = channel.id(); val direct = m.isDirectMessage(id)
        // A direct message is never counted as voice, even if its type says VOICE.
        val voice = !direct && channel.s("type") == "VOICE"
        // A channel is dropped if its id is not positive, or if the prefix excludes its kind ('*'
        // excludes every channel). It is also dropped when its VIEW_CHANNEL permission is present
        // and false, so a missing key keeps the channel. A private discussion the model cannot
        // view is dropped too.
        if (id <= 0 || prefix == '*' || (prefix == '#' && (direct || voice))
            || (prefix == '@' && !direct) || (prefix == '!' && !voice)
            || m.bootstrap.optJSONObject("channelPermissions")
                ?.optJSONObject(id.toString())?.optJSONObject("permissions")
                ?.let { it.has("VIEW_CHANNEL") && !it.optBoolean("VIEW_CHANNEL") } == true
            || channel.optJSONObject("privateDiscussion") != null && !m.canViewMessageChannel(id)
        ) return@mapNotNull null
        val community = m.communities.firstOrNull { it.id() == channel.id("communityId") }
        // Only an explicit isMember of false hides a community's channels; a community without the
        // flag, or no matching community, keeps them. Direct messages skip this check.
        if (!direct && community != null && community.has("isMember") && !community.optBoolean("isMember")) return@mapNotNull null
        val conversation = m.conversations.firstOrNull { it.id("channelId") == id }
        // Direct rows use the group conversation's name for a group kind, otherwise the peer's
        // name, falling back to the channel's own name.
        val title = if (direct) {
            if (conversation?.s("kind") == "group") conversation.s("name")
            else m.dmPeer(id)?.s("name") ?: channel.s("name")
        } else channel.s("name")
        QuickChannel(id, channel.id("communityId"), title!!,
            if (direct) m.t("私信", "Direct messages") else community?.s("name") ?: "",
            direct, voice)
    }.filter {
        // Title and group are matched together, so a query naming a community lists all of that
        // community's channels.
        val haystack = "${it.title} ${it.group}"
        haystack.contains(needle, ignoreCase = true)
    }
    // Servers appear only with no prefix or with '*'. Unlike the channel check, optBoolean
    // defaults to false here, so a community lacking isMember is left out.
    val servers = if (prefix != null && prefix != '*') emptyList()
        else m.communities.mapNotNull { community ->
            val id = community.id()
            if (id <= 0 || !community.optBoolean("isMember")) return@mapNotNull null
            QuickChannel(id, id, community.s("name"), m.t("服务器", "Server"), false, server = true)
                .takeIf { it.title.contains(needle, ignoreCase = true) }
        }
    // distinctBy keeps the first row per key, and channels come before servers in the
    // concatenation.
    return (channels + servers).distinctBy { it.key }.let { ordered ->
        if (raw.isEmpty()) {
            // With an empty query, rows follow the recent list, the current channel comes right
            // after it, and everything else comes last, with ties broken by title. For recent [5,
            // 9] and current 7, the sort keys are 5→0, 9→1, 7→2, and all others Int.MAX_VALUE.
            val recent = m.recentChannelIds.filter { it != m.channel }
            ordered.sortedWith(compareBy<QuickChannel> {
                when {
                    it.server -> Int.MAX_VALUE
                    else -> recent.indexOf(it.id).let { index ->
                        if (index >= 0) index else if (it.id == m.channel) recent.size else Int.MAX_VALUE
                    }
                }
            }.thenBy { it.title })
        } else {
            // false sorts before true, so with a query the current channel (never a server row)
            // comes first and the rest follow by title.
            ordered.sortedWith(compareBy<QuickChannel> {
                it.server || it.id != m.channel
            }.thenBy { it.title })
        }
    }
}

@Composable
fun QuickChannelSwitcher(
    m: InoriModel,
    stillCurrent: () -> Boolean = { true },
    close: () -> Unit
) {
    val surface = rememberMessageCollectionSurface(m, "quick-switch")
    // Keying on the surface throws away all remembered query, selection and refresh state whenever
    // a new surface is returned.
    key(surface) {
        QuickChannelSwitcherFields(m, surface, stillCurrent, close)
    }
}

@Composable private fun QuickChannelSwitcherFields(
    model: InoriModel,
    surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean,
    close: () -> Unit
) {
    var query by remember { mutableStateOf(TextFieldValue("")) }
    var selected by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    var refreshError by remember { mutableStateOf("") }
    val refreshScope = rememberCoroutineScope()
    // Recomputed on every recomposition, so model changes show up without any explicit refresh.
    val choices = quickChannelChoices(model, query.text)
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val results = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    // Both the surface and the caller must still consider this dialog live before any state change
    // or navigation happens.
    fun isCurrent() = surface.current() && stillCurrent()
    // When not current this does nothing; the else branch only gives the if-expression a value.
    fun dismiss() = if (isCurrent()) surface.dismiss {
        focusManager.clearFocus(); keyboard?.hide(); close()
    } else Unit
    fun choose(choice: QuickChannel) {
        // Selections are ignored while a refresh is running, because the list may be about to
        // change under the user.
        if (!isCurrent() || refreshing) return
        // The row is looked up again in a fresh list by key, so a row that disappeared since the
        // last composition does nothing.
        val channel = quickChannelChoices(model, query.text)
            .firstOrNull { it.key == choice.key } ?: return
        when {
            channel.server -> surface.dismiss {
                focusManager.clearFocus(); keyboard?.hide(); close()
                // Navigation fields are set inside the dismiss block, after close, so they change
                // only when the surface actually dismisses.
                model.community = channel.communityId; model.tab = "home"; model.page = "channels"
            }
            channel.voice -> {
                // A voice row opens a preview link instead of navigating. If no link is built or
                // opening fails, the dialog stays open with an error message.
                val link = publicVoiceLink(channel.id.toLong(), model.rpc.storageOrigin)
                if (link == null || !model.voiceLinks.open(model, link)) {
                    refreshError = model.t(
                        "无法打开语音预览，请刷新列表后重试。",
                        "Could not open the voice preview. Refresh the list and retry."
                    )
                } else dismiss()
            }
            // Picking the channel already shown in chat with no thread open just closes the
            // dialog.
            channel.id == model.channel && model.page == "chat" && model.thread == null -> dismiss()
            else -> surface.dismiss {
                focusManager.clearFocus(); keyboard?.hide(); close()
                // Direct messages switch to the friends tab; other channels select their community
                // and the home tab before opening.
                if (channel.direct) model.tab = "friends" else { model.community = channel.communityId; model.tab = "home" }
                model.openChannel(channel.id, userInitiated = true)
            }
        }
    }
    fun refresh() {
        if (!isCurrent() || refreshing) return
        // Clearing the old error here makes the retry label revert while the new attempt runs.
        refreshing = true; refreshError = ""
        refreshScope.launch {
            try {
                // Structure is refreshed first, and social data only if the dialog is still
                // current. A social failure gets its own message, so the user knows the channels
                // did update.
                model.refreshStructure { isCurrent() }
                if (!isCurrent()) return@launch
                try {
                    model.refreshSocial { isCurrent() }
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so that cancelling the coroutine is not reported as
                    // a refresh failure.
                    throw cause
                } catch (failure: Exception) {
                    if (isCurrent()) refreshError = model.t(
                        "频道已刷新，但私信暂时无法刷新，请重试。",
                        "Channels were refreshed, but conversations could not be refreshed. Try again."
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (failure: Exception) {
                if (isCurrent()) refreshError = model.t(
                    "无法刷新列表，请检查连接后重试。",
                    "Could not refresh the list. Check your connection and try again."
                )
            } finally {
                // State is touched only while the dialog is current; after dismissal nothing here
                // writes to it.
                if (isCurrent()) refreshing = false
            }
        }
    }
    fun chooseSelected() {
        // Does nothing while an input method composition is active, so committing composed text
        // never picks a row.
        if (query.composition == null) quickChannelChoices(model, query.text).getOrNull(selected)?.let { choose(it) }
    }
    LaunchedEffect(choices.map(QuickChannel::key)) {
        // Clamps the selection whenever the set of row keys changes; with no rows it becomes 0.
        // For example, with 3 rows and selection 5 it becomes 2.
        selected = selected.coerceIn(0, (choices.size - 1).coerceAtLeast(0))
    }
    // Keeps the highlighted row scrolled into view as the arrow keys move it.
    LaunchedEffect(selected) { if (choices.isNotEmpty()) results.scrollToItem(selected) }
    FixedSurfaceDialog(::dismiss) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 600.dp).imePadding()
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            LaunchedEffect(surface) {
                // Focus is requested once per surface, and only if the dialog is still current.
                if (isCurrent()) requester.requestFocus()
            }
            Text(model.t("快速切换", "Quick switch"), style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                query, {
                    if (isCurrent()) {
                        // Only a text change resets the selection; cursor or selection moves
                        // within the field keep the highlighted row.
                        if (query.text != it.text) selected = 0
                        query = it
                    }
                }, Modifier.fillMaxWidth().focusRequester(requester).onPreviewKeyEvent {
                    when {
                        // Only key-down events are handled, so the matching key-up does not move
                        // the selection a second time.
                        it.type != KeyEventType.KeyDown -> false
                        it.key == Key.DirectionDown -> {
                            // Stops at the last row; with no rows the bound is 0.
                            selected = (selected + 1).coerceAtMost((choices.size - 1).coerceAtLeast(0)); true
                        }
                        it.key == Key.DirectionUp -> {
                            selected = (selected - 1).coerceAtLeast(0); true
                        }
                        // Enter during a composition falls through to false and reaches the text
                        // field unchanged.
                        it.key == Key.Enter && query.composition == null -> {
                            chooseSelected(); true
                        }
                        it.key == Key.Escape -> {
                            dismiss(); true
                        }
                        else -> false
                    }
                },
                label = {
                    Text(model.t(
                        "搜索服务器、#频道、!语音、*服务器或 @私信",
                        "Search servers, #channels, !voice, *servers or @direct messages"
                    ))
                },
                placeholder = {
                    Text(model.t(
                        "输入关键词",
                        "Type to search"
                    ))
                },
                trailingIcon = {
                    IconButton({
                        if (!isCurrent()) return@IconButton
                        // Clearing the query also resets the selection and puts focus back in the
                        // field.
                        keyboard?.hide(); query = TextFieldValue(); selected = 0; requester.requestFocus()
                    }, enabled = query.text.isNotEmpty()) {
                        Text("×")
                    }
                }, singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { chooseSelected() })
            )
            if (refreshing) BusyBar(Modifier.fillMaxWidth())
            if (refreshError.isNotEmpty()) {
                Text(
                    refreshError, color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The no-match text is hidden during a refresh, since the list may still fill in.
            if (choices.isEmpty() && !refreshing) {
                Text(model.t(
                    "没有匹配的服务器、频道或私信",
                    "No matching servers, channels or conversations"
                ))
            }
            LazyColumn(Modifier.heightIn(max = 240.dp), state = results) {
                // Rows are keyed by QuickChannel.key, the same key used to deduplicate them and to
                // look them up again in choose.
                itemsIndexed(choices, key = { _, row -> row.key }) { index, channel ->
                    SelectRow(channel.title, channel.group, selected == index,
                        {
                            if (!isCurrent()) return@SelectRow
                            // The clicked row is highlighted first, so the selection matches what
                            // choose acts on.
                            selected = index
                            choose(channel)
                        })
                }
            }
            // The hint appears only when at least one voice row is listed.
            if (choices.any(QuickChannel::voice)) Text(
                model.t(
                    "选择语音频道只打开预览，不会自动加入。",
                    "Selecting a voice channel opens a preview without joining."
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = ::refresh, enabled = !refreshing) {
                    // After a failed refresh the button reads as a retry; refresh clears the error
                    // again when it starts.
                    Text(refreshError.isNotEmpty().let {
                        if (it) model.t("重试刷新列表", "Retry refresh") else model.t("刷新列表", "Refresh list")
                    })
                }
                TextButton(::dismiss) { Text(model.t("取消", "Cancel")) }
            }
        }
    }
}
