/*
 * Builds the channel sidebar's discussion tree: which channels can list threads, which private
 * discussion channels hang under a text parent, and which parents are expanded.
 * ChannelDiscussionSidebar records the account generation, community and access revision when it
 * is created, and its queries check current(), so a stale sidebar returns nothing. Toggling a
 * parent creates a ThreadDirectoryState whose loader checks that it is still the live directory
 * before and after the threads.list query.
 */
package chat.inorivoice.android

import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * A parent must be in the active community, be a non-DM TEXT or FORUM channel that is not itself a
 * private discussion, and be viewable; if any check fails the result is null.
 */
internal fun InoriModel.discussionParent(id: Int): JSONObject? =
    channels.find { candidate ->
        id(candidate) == id
            && id(candidate, "communityId") == community
            && s(candidate, "type") in setOf("TEXT", "FORUM")
            && !candidate.optBoolean("isDm")
            && candidate.optJSONObject("privateDiscussion") == null
            && canViewMessageChannel(id)
    }

internal fun InoriModel.privateDiscussionParent(channelId: Int): Int? =
    channels.find { id(it) == channelId }?.let { channel -> privateDiscussionParent(channel) }

/**
 * The parent is kept only when it passes discussionParent and is TEXT; the != false test rejects
 * both a missing parent (null) and a FORUM parent (true).
 */
private fun InoriModel.privateDiscussionParent(channel: JSONObject): Int? {
    if (id(channel, "communityId") != community || channel.optBoolean("isDm")) return null
    val parent = id(channel.optJSONObject("privateDiscussion") ?: return null, "parentChannelId")
    if (!canViewMessageChannel(id(channel)) || discussionParent(parent)?.let { s(it, "type") != "TEXT" } != false) return null
    return parent
}

internal class ChannelDiscussionSidebar(private val model: InoriModel) {
    private val account = model.accountGeneration
    private val community = model.community
    private val access = model.pollAccessRevision
    /**
     * Keys are the expanded parents; a null value marks a parent expanded only to show its private
     * children, because thread directories are unsupported.
     */
    private val expanded = mutableStateMapOf<Int, ThreadDirectoryState?>()

    fun current(): Boolean = model.loggedIn
        && model.accountGeneration == account
        && model.community == community
        && model.pollAccessRevision == access
        && model.communities.any {
            id(it) == community && it.optBoolean("isMember", true)
        }

    fun isExpanded(parent: Int): Boolean = current() && expanded.containsKey(parent)

    /**
     * Returns null for a parent expanded without a directory, and also when the sidebar is stale
     * or the parent no longer qualifies.
     */
    fun directory(parent: Int): ThreadDirectoryState? = expanded[parent]
        ?.takeIf { current() && model.threadDirectorySupported && model.discussionParent(parent) != null }

    fun privateChildren(): Map<Int, List<JSONObject>> {
        if (!current()) return emptyMap()
        return model.channels
            .mapNotNull { channel -> model.privateDiscussionParent(channel)?.let { it to channel } }
            .groupBy({ it.first }) { it.second }
            .mapValues { it.value.sortedBy { child -> s(child, "name") } }
    }

    fun toggle(parent: Int): ThreadDirectoryState? {
        if (!current()) return null
        val channel = model.discussionParent(parent) ?: return null
        if (expanded.containsKey(parent)) {
            expanded.remove(parent)
            return null
        }
        if (!model.threadDirectorySupported) {
            // Without directory support, a parent expands only if it has private children to show.
            if (privateChildren()[parent].orEmpty().isNotEmpty()) expanded[parent] = null
            return null
        }
        // lateinit lets the loader compare by identity against the state it belongs to.
        lateinit var state: ThreadDirectoryState
        state = ThreadDirectoryState(parent, if (s(channel, "type") == "FORUM") "all" else "active") { params ->
            // The directory may have been collapsed or replaced while the request was pending.
            fun stillCurrent(): Boolean = directory(parent) === state
            if (!stillCurrent()) throw CancellationException("Channel sidebar scope changed")
            if (!model.connectionOnline) throw IllegalStateException("Not connected")
            val result = jo(model.rpc.query("threads.list", params))
            if (!stillCurrent()) throw CancellationException("Channel sidebar scope changed")
            result
        }
        expanded[parent] = state
        return state
    }

    fun expandedDirectories(): List<ThreadDirectoryState> =
        expanded.keys.mapNotNull(::directory)

    fun openPublic(parent: Int, id: Int) {
        val state = directory(parent) ?: return
        val thread = state.rows?.firstNotNullOfOrNull { row ->
            row.optJSONObject("message")
                ?.takeIf {
                    id(it) == id
                        && id(it, "channelId") == parent
                        && id(it, "parentMessageId") == 0
                }
        } ?: return
        model.openChannel(parent, false, true)
        // openChannel may not land on the parent, so the thread opens only if that parent's chat
        // page is actually showing.
        if (model.channel == parent && model.page == "chat" && model.canViewMessageChannel(parent)) {
            model.openThread(thread)
        }
    }

    fun openPrivate(parent: Int, id: Int) {
        if (!isExpanded(parent) || model.privateDiscussionParent(id) != parent) return
        model.openChannel(id, false, true)
    }
}
