/*
 * A forum channel's page: its posts (the channel's top-level messages, newest first) as cards
 * that open the post's thread, a search field, the create-post button and form (threads.create
 * with a title), the load-more row, and the forum's thread directory.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ForumPosts(m: InoriModel, modifier: Modifier = Modifier) {
    val forum = m.channel
    val channel = m.currentChannel() ?: return
    val surface = rememberMessageCollectionSurface(m, "forum:$forum")
    val scope = rememberCoroutineScope()
    var query by remember(forum) { mutableStateOf("") }
    var creating by remember(forum) { mutableStateOf(false) }
    var directory by remember(forum) { mutableStateOf(false) }
    val loadingMore = remember(forum) { mutableStateOf(false) }
    val restriction = m.postingRestriction()
    val posts = m.messages.filter {
        it.id("parentMessageId") == 0 && (query.isBlank() || "${it.s("forumTitle")}\n${plain(it.s("content"))}".contains(query.trim(), ignoreCase = true))
    }.sortedByDescending { it.id() }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("#" + channel.s("name"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                if (m.threadDirectorySupported) TextButton({ directory = true }) { with(ForumThreadsLabel(m, channel)) { Content() } }
            }
        }
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(m.t("搜索帖子", "Search posts")) })
        }
        item { ForumCreateButton(m, restriction) { creating = true } }
        if (m.channelLoadError.isNotEmpty()) item { ForumErrorMessage(m) }
        if (posts.isEmpty() && !m.channelLoading && m.channelLoadError.isEmpty()) item { ForumEmptyMessage(m, query, restriction) }
        items(posts.size, key = { posts[it].id() }) { ForumItem(posts, surface, m, forum)(this, it) }
        if (m.nextCursor != null) item { LoadMorePostsItem(loadingMore, scope, m)(this) }
    }
    if (creating) ForumPostForm(m) { creating = false }
    if (directory) ThreadDirectorySheet(m, forum, false) { directory = false }
}

/** The create-post dialog: a title and a first message, sent as a new thread of the forum. */
@Composable
private fun ForumPostForm(m: InoriModel, close: () -> Unit) {
    val forum = m.channel
    val surface = rememberMessageCollectionSurface(m, "forum-post:$forum")
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf("") }
    val requestId = remember { UUID.randomUUID().toString() }
    FixedConfirmationDialog(
        title = m.t("发布新帖子", "New post"),
        onDismissRequest = { if (!busy) surface.dismiss(close) },
        actions = {
            TextButton(
                onClick = {
                    busy = true
                    failure = ""
                    scope.launch {
                        try {
                            val body = jo(m.rpc.mutate("threads.create", obj("channelId" to forum, "forumTitle" to title.trim(),
                                "content" to content.trim(), "clientMessageId" to requestId)))
                            val message = body.optJSONObject("message") ?: error("Required value was null.")
                            if (surface.current() && m.channel == forum) surface.dismiss { close(); m.openThread(message) }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            if (surface.current()) failure = failureText(m, e, m.t("发布帖子", "Create post"))
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && title.isNotBlank() && content.isNotBlank() && m.postingRestriction() == null,
            ) { Text(m.t("发布", "Post")) }
        },
    ) {
        OutlinedTextField(title, { if (it.length <= 120) title = it }, Modifier.fillMaxWidth(), enabled = !busy, singleLine = true,
            label = { Text(m.t("帖子标题", "Post title")) })
        OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(m.t("内容", "Message")) })
        if (busy) BusyBar(Modifier.fillMaxWidth())
        if (failure.isNotEmpty()) Text(failure, color = MaterialTheme.colorScheme.error)
    }
}
