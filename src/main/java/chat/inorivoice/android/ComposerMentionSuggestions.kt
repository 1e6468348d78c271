/*
 * Detects an @ or # token being typed at the composer cursor and shows a popup of matching
 * members, roles, group mentions or channels that replaces the token when tapped.
 * composerMentionQuery turns the text and cursor into the token's range and search term. For @
 * queries, the composable fetches the channel's mention targets from the server and falls back to
 * localMentionUsers for the allowed user ids. It then filters, ranks and sections the candidates.
 * A tap re-checks that the composer, channel, account and access state still match the list,
 * writes the new text through the binding and rebuilds m.mentions with the new mention at the
 * token's start.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

// An @ or # token that ends at the cursor.
private val mentionQuery = Regex("(?:^|\\s)(?:(@)([^@#\\r\\n]{0,40})|(#)([^@#\\s]{0,40}))$")

/**
 * Returns null when the cursor is out of range, no token ends at the cursor, or an existing
 * mention already starts at the token's symbol. Otherwise the result spans from the symbol to the
 * cursor plus any word characters just after it.
 */
internal fun composerMentionQuery(text: String, cursor: Int, mentions: List<Mention>): ComposerMentionQuery? {
    if (cursor < 0 || cursor > text.length) return null
    val prefix = text.substring(0, cursor)
    // The regex is applied only to the text before the cursor, so its $ anchor means the token
    // must end exactly at the cursor. An @ term may contain spaces, so multi-word names can be
    // searched. A # term stops at whitespace.
    val match = mentionQuery.find(prefix) ?: return null
    // Group 1 holds the @, so when it is absent the # branch matched and this is a channel query.
    val channel = match.groups[1] == null
    val group = match.groups[if (channel) 3 else 1] ?: return null
    // Skips tokens that are already committed mentions, so that editing next to one does not
    // reopen the popup.
    if (mentions.any { it.start == group.range.first }) return null
    // Extends the replaced range over letters, digits, _ and - after the cursor, so picking a
    // suggestion mid-word replaces the whole word.
    val suffix = text.substring(cursor).takeWhile { character ->
        character.isLetterOrDigit() || character == '_' || character == '-'
    }
    // Example: text "hi @al|ice" with the cursor at 6 gives prefix "hi @al", start 3, suffix
    // "ice", end 9 and term "al".
    return ComposerMentionQuery(
        start = group.range.first,
        end = cursor + suffix.length,
        term = match.groupValues[if (channel) 4 else 2],
        channel = channel
    )
}

/**
 * Computes user ids that may be mentioned from local data, used when the server gave no user list.
 * Conversations use their members. Private channels and private discussions yield none. Community
 * channels use the community's memberIds.
 */
private fun localMentionUsers(model: InoriModel): List<Int> {
    if (model.groupConversation() != null || model.isDirectMessage()) return model.conversationMembers().map { it.id() }
    val channel = model.currentChannel() ?: return emptyList()
    if (channel.optBoolean("private") || channel.optJSONObject("privateDiscussion") != null) return emptyList()
    val community = model.communities.firstOrNull { it.id() == channel.id("communityId") } ?: return emptyList()
    val members = community.optJSONArray("memberIds") ?: return emptyList()
    return (0 until members.length()).map(members::optInt)
}

@Composable
internal fun ComposerMentionSuggestions(
    m: InoriModel,
    binding: ComposerSpoilerBinding,
    snapshot: ComposerSpoilerBinding.Snapshot?,
    focused: Boolean,
    focusComposer: () -> Unit
) {
    // Suggestions appear only while the composer is focused, has no range selection, and the
    // snapshot agrees with the model's composer text.
    val active = snapshot?.takeIf { focused && it.selection.collapsed && it.text == m.composer }
    val query = active?.let { composerMentionQuery(it.text, it.selection.end, m.mentions) }
    val channelId = m.channel
    val access = m.pollAccessRevision
    val online = m.connectionOnline
    val account = m.accountGeneration
    // Keyed on the same state the fetch depends on, so a channel, account, access or connectivity
    // change drops stale targets back to null.
    val targets = remember(binding, channelId, account, access, online) {
        mutableStateOf<MentionTargets?>(null)
    }
    // Keying on query != null and query?.channel, not on the query itself, avoids refetching on
    // every keystroke. The effect restarts only when a user query starts or stops.
    LaunchedEffect(
        binding,
        channelId,
        account,
        access,
        online,
        query != null,
        query?.channel
    ) {
        val current = query
        // Targets are only fetched for @ queries, once per key set. Channel queries are built from
        // local channels alone.
        if (current == null || current.channel || !online || channelId <= 0 ||
            targets.value != null || !binding.current()
        ) return@LaunchedEffect
        try {
            val response = jo(m.rpc.query("messages.getMentionTargets", obj("channelId" to channelId)))
            // The model may have changed while the request was in flight. A reply for a different
            // channel, access revision or binding is discarded, leaving targets null.
            if (!binding.current() || !m.connectionOnline || m.channel != channelId ||
                m.pollAccessRevision != access
            ) return@LaunchedEffect
            // A missing userIds array leaves users null, which later selects the localMentionUsers
            // fallback.
            val all = response.optJSONArray("userIds")?.let { users ->
                (0 until users.length()).mapNotNull(users::optInt).filter { id -> id > 0 }.toSet()
            }
            // Only roles from "roles" may be mentioned. "visibleRoles", when present, can list
            // more roles, which are shown but disabled.
            val allowedRoles = response.rows("roles").map { it.id() }.toSet()
            val roles = response.rows(if (response.optJSONArray("visibleRoles") == null) "roles" else "visibleRoles")
                .distinctBy { it.id() }
                .mapNotNull { role ->
                    role.s("name")!!.takeIf(String::isNotBlank)?.let { name ->
                        role.id().takeIf { id -> id > 0 }?.let { identity ->
                            Mention(0, "@$name", identity, MentionKind.Role)
                        }
                    }
                }
            val groups = if (response.optBoolean("everyone")) listOf(
                Mention(0, "@everyone", 0, MentionKind.Everyone),
                Mention(0, "@here", 0, MentionKind.Here)
            ) else emptyList()
            targets.value = MentionTargets(all, roles + groups, allowedRoles)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops when the effect's keys change. Any
            // other failure leaves targets null and hides user suggestions.
            throw e
        } catch (e: Exception) {
            targets.value = null
        }
    }
    // A user query shows nothing until targets load. A channel query needs no targets.
    if (query == null || active == null || !online || channelId <= 0 || !query.channel && targets.value == null) return
    val loaded = targets.value
    val allowedUsers = loaded?.users ?: localMentionUsers(m).toSet()
    val candidates = if (query.channel) {
        m.channels.asSequence()
            .filter(m::canReferenceChannel)
            .map { channel ->
                Mention(0, "#${channel.s("name")}", channel.id(), MentionKind.Channel)
            }
    } else {
        (
            m.users.asSequence()
                .filter { user -> user.id() in allowedUsers && !user.optBoolean("banned") }
                .mapNotNull { user ->
                    user.s("name")!!.takeIf { name -> name.isNotBlank() && name != "Deleted User" }
                        ?.let { name -> user.id().takeIf { identity -> identity > 0 }?.let { identity -> Mention(0, "@$name", identity) } }
                }
            ) + (loaded?.groups ?: emptyList()).asSequence()
    }
    // Matching ignores the leading symbol. Prefix matches sort first because false orders before
    // true, then by label. For term "al", "@Alice" comes before "@Sal". Here is grouped under
    // Everyone so both share one section.
    val filtered = candidates.filter { candidate ->
        candidate.label.substring(1).contains(query.term, ignoreCase = true)
    }.sortedWith(
        compareBy<Mention> { !it.label.substring(1).startsWith(query.term, ignoreCase = true) }.thenBy { it.label.lowercase() }
    ).groupBy { if (it.kind == MentionKind.Here) MentionKind.Everyone else it.kind }
    // Sections keep this fixed order and only those with matches are kept.
    val sections = listOf(
        MentionKind.User to m.t("成员", "Members"),
        MentionKind.Role to m.t("身份组", "Roles"),
        MentionKind.Everyone to m.t("全体提及", "Group mentions"),
        MentionKind.Channel to m.t("频道", "Channels")
    ).filter { filtered[it.first]?.isNotEmpty() == true }
    if (sections.isEmpty()) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = MaterialTheme.colorScheme.controlEdge
    ) {
        LazyColumn(modifier = Modifier.heightIn(max = 220.dp).padding(vertical = 4.dp)) {
            sections.forEach { (kind, sectionTitle) ->
                item(key = "heading-$kind") {
                    Text(
                        sectionTitle,
                        modifier = Modifier.padding(start = 14.dp, top = 8.dp, bottom = 2.dp)
                            .semantics { heading() },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // Roles are listed in full. Every other section shows at most 8 rows.
                val rows = if (kind == MentionKind.Role) filtered.getValue(kind) else filtered.getValue(kind).take(8)
                items(rows, key = { "${it.kind.name}:${it.id}" }) { mention ->
                    val available = mention.kind != MentionKind.Role ||
                        targets.value?.allowedRoles?.contains(mention.id) == true
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(enabled = available, role = Role.Button, onClick = {
                            val latest = active
                            if (!binding.current() || m.composer != latest.text || m.sending ||
                                m.channel != channelId || m.accountGeneration != account ||
                                m.pollAccessRevision != access || !m.connectionOnline
                            ) return@clickable
                            if (mention.kind == MentionKind.Role &&
                                targets.value?.allowedRoles?.contains(mention.id) != true
                            ) return@clickable
                            if (mention.kind == MentionKind.Channel &&
                                m.referencedChannel(mention.id)?.s("name") != mention.label.drop(1)
                            ) return@clickable
                            if (mention.kind == MentionKind.User && (mention.id !in allowedUsers ||
                                    m.user(mention.id).s("name") != mention.label.drop(1))
                            ) return@clickable
                            val insertion = if (latest.text.getOrNull(query.end) == ' ') mention.label else "${mention.label} "
                            val next = latest.text.replaceRange(query.start, query.end, insertion).toString()
                            val cursor = TextRange(query.start + mention.label.length + 1)
                            if (binding.write?.invoke(latest, next, cursor) == true) {
                                // Only when the binding accepts the write are existing mentions
                                // shifted for the edit. Any mention at the token's start is
                                // replaced by the new one, and the list is kept sorted by start.
                                val shifted = mentionsAfterEdit(latest.text, next, m.mentions)
                                    .filterNot { current -> current.start == query.start }
                                m.mentions.clear()
                                m.mentions.addAll((shifted + mention.copy(start = query.start)).sortedBy(Mention::start))
                                focusComposer()
                            }
                        }).padding(horizontal = 14.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (mention.kind == MentionKind.User) {
                            Avatar(m, m.user(mention.id), 28, false)
                        } else {
                            val symbol = if (mention.kind == MentionKind.Channel) "#" else "@"
                            Text(
                                symbol,
                                modifier = Modifier.size(27.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        val highlightColor = MaterialTheme.colorScheme.primary
                        // Searches from index 1, the same way filtering ignores the symbol, so the
                        // highlighted span is the part that matched.
                        val matchStart = mention.label.indexOf(query.term, startIndex = 1, ignoreCase = true)
                        Text(
                            buildAnnotatedString {
                                if (query.term.isBlank() || matchStart < 0) append(mention.label) else {
                                    append(mention.label.substring(0, matchStart))
                                    withStyle(SpanStyle(color = highlightColor, fontWeight = FontWeight.SemiBold)) {
                                        append(mention.label.substring(matchStart, matchStart + query.term.length))
                                    }
                                    append(mention.label.substring(matchStart + query.term.length))
                                }
                            },
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Shown for roles listed in visibleRoles that are not in the mentionable
                        // roles set.
                        if (!available) {
                            Text(
                                m.t("不可提及", "Cannot mention"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        if (mention.kind == MentionKind.Everyone || mention.kind == MentionKind.Here) {
                            Text(
                                if (mention.kind == MentionKind.Everyone) {
                                    m.t("所有成员", "All members")
                                } else {
                                    m.t("在线成员", "Online members")
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }
}
