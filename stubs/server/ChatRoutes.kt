// Stand-in for the chat server: the paths of the chat area - reactions (messages.react/unreact),
// typing pushes (messages.signalTyping publishes, messages.onTyping), slow mode (messages.send
// refuses while the wait runs, messages.getSlowMode), translation, the forwarded source, mention
// targets, mark-unread, and link metadata for the http(s) links in a message.
package chat.inorivoice.stub

import java.net.URI

/** One reaction: who reacted with which emoji. */
class Reaction(val userId: Int, val emoji: String)

private fun Store.reactionRows() = area("reactions") { mutableMapOf<Int, MutableList<Reaction>>() }

/** The message's reactions as the client reads them: [{emoji, userId}]. */
fun chatReactions(store: Store, messageId: Int) = store.reactionRows()[messageId].orEmpty().map { json("emoji" to it.emoji, "userId" to it.userId) }

private val LINK = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)

/** Open-graph style metadata for each http(s) link in the content (HTML entities decoded): the host as site, the path as title. */
fun chatLinkMetadata(content: String) = LINK.findAll(content).mapNotNull { match ->
    val url = org.jsoup.parser.Parser.unescapeEntities(match.value, false).trimEnd('.', ',', ')', '!', '?')
    val uri = runCatching { URI(url) }.getOrNull()?.takeIf { !it.host.isNullOrEmpty() } ?: return@mapNotNull null
    json("url" to url, "kind" to "open_graph", "siteName" to uri.host, "title" to (uri.path.trim('/').ifEmpty { uri.host }),
        "description" to "", "images" to emptyList<String>())
}.distinctBy { it.getString("url") }.toList()

private fun visible(call: Call, id: Int): Message {
    val message = call.store.messages[id] ?: throw RpcError("NOT_FOUND", "Message not found")
    val channel = call.store.channels[message.channelId]
    if (channel == null || !call.store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Message not found")
    return message
}

/** Milliseconds until [userId] may post in the channel (or thread) again; 0 when free or exempt. */
private fun slowModeWait(store: Store, userId: Int, channel: Channel, parent: Int?): Long {
    if (channel.slowModeSeconds <= 0) return 0
    val perms = store.channelPermissions(userId, channel)
    if ("MANAGE_MESSAGES" in perms || "MANAGE_CHANNELS" in perms) return 0
    val last = store.messages.values.lastOrNull { it.channelId == channel.id && it.userId == userId && it.parentMessageId == parent } ?: return 0
    return (channel.slowModeSeconds * 1000L - (System.currentTimeMillis() - last.createdAt)).coerceAtLeast(0)
}

fun Routes.installChat() {
    fun changed(call: Call, message: Message) =
        call.publish("messages", json("type" to "updated", "message" to call.store.decorate(call.store.messageJson(message))))

    mutation("messages.react") { call ->
        val message = visible(call, call.int("messageId"))
        call.store.require(call.userId, call.store.channel(message.channelId), "SEND_MESSAGES")
        val emoji = call.str("emoji")
        val rows = call.store.reactionRows().getOrPut(message.id) { mutableListOf() }
        if (rows.none { it.userId == call.userId && it.emoji == emoji }) {
            if (rows.map { it.emoji }.distinct().size >= 20 && rows.none { it.emoji == emoji }) throw RpcError("BAD_REQUEST", "Too many reactions")
            rows += Reaction(call.userId, emoji)
            changed(call, message)
        }
        true
    }

    mutation("messages.unreact") { call ->
        val message = visible(call, call.int("messageId"))
        val emoji = call.str("emoji")
        if (call.store.reactionRows()[message.id]?.removeIf { it.userId == call.userId && it.emoji == emoji } == true) changed(call, message)
        false
    }

    // Slow mode: a send inside the channel's wait is refused with the seconds left.
    val send = this["messages.send"]?.handler ?: error("messages.send must be installed first")
    mutation("messages.send") { call ->
        val channel = call.store.channel(call.int("channelId"))
        val wait = if (call.optInt("forwardMessageId") != null) 0 else slowModeWait(call.store, call.userId, channel, call.optInt("parentMessageId")?.takeIf { it > 0 })
        if (wait > 0) throw RpcError("TOO_MANY_REQUESTS", "Slow mode is on", mapOf("slowModeRetryAfterSeconds" to ((wait + 999) / 1000).toInt()))
        send(call)
    }

    query("messages.getSlowMode") { call ->
        val channel = call.store.channel(call.int("channelId"))
        if (!call.store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
        json("intervalSeconds" to channel.slowModeSeconds,
            "remainingMs" to slowModeWait(call.store, call.userId, channel, call.optInt("parentMessageId")?.takeIf { it > 0 }))
    }

    mutation("messages.signalTyping") { call ->
        val channel = call.store.channel(call.int("channelId"))
        call.store.require(call.userId, channel, "SEND_MESSAGES")
        call.publish("typing", json("channelId" to channel.id, "parentMessageId" to (call.optInt("parentMessageId") ?: 0), "userId" to call.userId))
        true
    }

    subscription("messages.onTyping") { call ->
        val store = call.store;
        { event ->
            val channel = store.channels[event.data.optInt("channelId")]
            event.data.takeIf { event.topic == "typing" && channel != null && store.canView(call.userId, channel) && event.data.optInt("userId") != call.userId }
        }
    }

    // A stand-in translation: the message's text, tagged with the target language.
    query("messages.translate") { call ->
        val message = visible(call, call.int("messageId"))
        val target = call.str("targetLanguage")
        if (target !in setOf("en", "zh-Hans")) throw RpcError("BAD_REQUEST", "Unsupported language $target")
        val text = message.content.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
        if (text.isEmpty()) throw RpcError("BAD_REQUEST", "Nothing to translate")
        json("text" to "[$target] $text", "targetLanguage" to target)
    }

    query("messages.getForwardSource") { call ->
        val message = visible(call, call.int("messageId"))
        val source = message.forwarded?.optInt("messageId")?.let { call.store.messages[it] } ?: throw RpcError("NOT_FOUND", "Original message is unavailable")
        val original = try { visible(call, source.id) } catch (e: RpcError) { throw RpcError("NOT_FOUND", "Original message is unavailable") }
        json("messageId" to original.id, "channelId" to original.channelId, "parentMessageId" to original.parentMessageId)
    }

    query("messages.getMentionTargets") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        if (!store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
        val everyone = "MENTION_EVERYONE" in store.channelPermissions(call.userId, channel)
        val userIds = if (channel.isConversation) channel.memberIds
            else store.members.filter { it.communityId == channel.communityId && store.canView(it.userId, channel) }.map { it.userId }
        val roles = store.roles.values.filter { it.communityId == channel.communityId && !it.isDefault }
        json("userIds" to userIds, "everyone" to everyone,
            "roles" to (if (everyone) roles else emptyList()).map { json("id" to it.id, "name" to it.name) },
            "visibleRoles" to roles.map { json("id" to it.id, "name" to it.name) })
    }

    mutation("messages.markUnread") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        if (!store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
        val createdAt = call.input.optLong("createdAt")
        val before = store.messages.values.lastOrNull { it.channelId == channel.id && it.parentMessageId == null && it.createdAt < createdAt }
        store.lastRead[call.userId to channel.id] = before?.id ?: 0
        call.publish("communities", json("channelId" to channel.id))
        json("channelId" to channel.id, "unread" to store.unread(call.userId, channel.id))
    }
}
