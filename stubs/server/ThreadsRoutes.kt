// Stand-in for the chat server: the paths of the threads area - the thread directory
// (threads.list), standalone threads and forum posts (threads.create), a thread's state
// (threads.getState, threads.follow, threads.updateState: archive and lock), private discussions
// (threads.listPrivate/getPrivate/createPrivate/updatePrivate/changePrivateMember/deletePrivate),
// and the thread fields and reply rules it adds to messages.get/getOne/send and communities.list.
package chat.inorivoice.stub

/** A thread hanging off a top-level message; replies are messages whose parentMessageId is [rootId]. */
class ThreadState(val rootId: Int, var forumTitle: String? = null, var archived: Boolean = false, var locked: Boolean = false,
                  var revision: Int = 1, val followers: MutableSet<Int> = mutableSetOf())
/** A private discussion: a channel of its own (Channel.kind "private", members in Channel.memberIds) under a text channel. */
class PrivateThread(val channelId: Int, val parentChannelId: Int, val createdBy: Int, var revision: Int = 1, var locked: Boolean = false, var archived: Boolean = false)

private const val MAX_PRIVATE_MEMBERS = 50

private fun Store.threads() = area("threads") { mutableMapOf<Int, ThreadState>() }
private fun Store.privateThreads() = area("privateThreads") { mutableMapOf<Int, PrivateThread>() }

/** Replaces [path]'s handler with one that runs [around] on the call and the original handler. */
private fun Routes.wrap(path: String, around: (Call, (Call) -> Any?) -> Any?) {
    val base = this[path]?.handler ?: return
    query(path) { call -> around(call, base) }
}

fun Routes.installThreads() {
    wrap("messages.get") { call, base -> base(call).also { body -> (body as? org.json.JSONObject)?.optJSONArray("messages").objects().forEach { call.store.decorate(it) } } }
    wrap("messages.getOne") { call, base -> base(call).also { (it as? org.json.JSONObject)?.let(call.store::decorate) } }
    // Replies to a locked thread need MANAGE_THREADS; the first reply makes the root a thread.
    wrap("messages.send") { call, base ->
        val store = call.store
        val root = call.optInt("parentMessageId")?.takeIf { it > 0 }?.let { store.messages[it] }
        if (root != null && root.parentMessageId == null && root.channelId == call.optInt("channelId")) {
            val state = store.threads()[root.id]
            if (state != null && state.locked && "MANAGE_THREADS" !in store.channelPermissions(call.userId, store.channel(root.channelId))) {
                throw RpcError("FORBIDDEN", "Thread is locked")
            }
            base(call).also { store.threads().getOrPut(root.id) { ThreadState(root.id) } }
        } else base(call)
    }
    wrap("communities.list") { call, base ->
        base(call).also { body ->
            (body as? org.json.JSONObject)?.optJSONArray("channels").objects().forEach { ch ->
                call.store.privateThreads()[ch.optInt("id")]?.let { ch.put("privateDiscussion", it.summary()) }
            }
        }
    }

    query("threads.list") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        if (!store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
        val filter = call.optStr("filter") ?: "active"
        val cursor = call.optInt("cursor")?.takeIf { it > 0 }
        val limit = (call.optInt("limit") ?: 25).coerceIn(1, 100)
        val roots = store.messages.values.filter { m ->
            m.channelId == channel.id && m.parentMessageId == null && (channel.type == "FORUM" || store.threads().containsKey(m.id) || store.messages.values.any { it.parentMessageId == m.id })
        }.filter { m ->
            val archived = store.threads()[m.id]?.archived == true
            when (filter) { "archived" -> archived; "all" -> true; else -> !archived }
        }.sortedByDescending { it.id }.filter { cursor == null || it.id < cursor }
        val page = roots.take(limit)
        json(
            "threads" to page.map { m ->
                val state = store.threads()[m.id]
                json("message" to store.decorate(store.messageJson(m)),
                    "state" to json("archived" to (state?.archived == true), "locked" to (state?.locked == true), "following" to (state?.followers?.contains(call.userId) == true)),
                    "canReply" to canReply(store, call.userId, m))
            },
            "nextCursor" to (if (roots.size > page.size) page.last().id else null),
        )
    }

    mutation("threads.create") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        store.require(call.userId, channel, "SEND_MESSAGES")
        if (channel.isConversation || channel.type == "VOICE" || channel.kind == "private") throw RpcError("BAD_REQUEST", "Threads cannot be created in this channel")
        val title = call.optStr("forumTitle")?.trim().orEmpty()
        if (channel.type == "FORUM" && title.isEmpty()) throw RpcError("BAD_REQUEST", "forumTitle is required")
        val clientId = call.optStr("clientMessageId")?.takeIf { it.isNotBlank() }
        val message = store.messages.values.firstOrNull { clientId != null && it.clientMessageId == clientId && it.userId == call.userId }
            ?: Message(store.nextId(store.messages.keys), channel.id, call.userId, call.str("content").trim(), System.currentTimeMillis(), clientMessageId = clientId).also {
                store.messages[it.id] = it
                store.threads()[it.id] = ThreadState(it.id, title.ifEmpty { null }, followers = mutableSetOf(call.userId))
                call.publish("messages", json("type" to "created", "message" to store.decorate(store.messageJson(it))))
            }
        json("message" to store.decorate(store.messageJson(message)), "parentMessageId" to message.id)
    }

    query("threads.getState") { call -> stateJson(call, rootOf(call)) }

    mutation("threads.follow") { call ->
        val root = rootOf(call)
        val state = call.store.threads().getOrPut(root.id) { ThreadState(root.id) }
        if (call.input.optBoolean("following")) state.followers += call.userId else state.followers -= call.userId
        stateJson(call, root)
    }

    mutation("threads.updateState") { call ->
        val store = call.store
        val root = rootOf(call)
        val state = store.threads().getOrPut(root.id) { ThreadState(root.id) }
        val manage = "MANAGE_THREADS" in store.channelPermissions(call.userId, store.channel(root.channelId))
        call.optInt("expectedRevision")?.let { if (it != state.revision) throw RpcError("CONFLICT", "Thread changed") }
        if (call.input.has("locked") && !manage) throw RpcError("FORBIDDEN", "Missing permission MANAGE_THREADS")
        if (call.input.has("archived") && !manage && (root.userId != call.userId || state.locked)) throw RpcError("FORBIDDEN", "Missing permission MANAGE_THREADS")
        if (call.input.has("locked")) state.locked = call.input.optBoolean("locked")
        if (call.input.has("archived")) state.archived = call.input.optBoolean("archived")
        state.revision++
        stateJson(call, root)
    }

    // ── private discussions ──
    query("threads.listPrivate") { call ->
        val store = call.store
        val parent = privateParent(call, call.int("parentChannelId"))
        val rows = store.privateThreads().values.filter { it.parentChannelId == parent.id }
            .mapNotNull { p -> store.channels[p.channelId]?.takeIf { store.canView(call.userId, it) }?.let { json("channel" to channelRef(it), "thread" to threadJson(it, p)) } }
        json("parentChannelId" to parent.id, "threads" to rows, "candidateIds" to candidates(store, parent),
            "canCreate" to ("CREATE_PRIVATE_THREADS" in store.channelPermissions(call.userId, parent)))
    }

    query("threads.getPrivate") { call -> detail(call, privateOf(call)) }

    mutation("threads.createPrivate") { call ->
        val store = call.store
        val parent = privateParent(call, call.int("parentChannelId"))
        store.require(call.userId, parent, "CREATE_PRIVATE_THREADS")
        val ids = (call.input.optJSONArray("memberIds").ints().toSet() + call.userId).toList()
        if (ids.size > MAX_PRIVATE_MEMBERS) throw RpcError("BAD_REQUEST", "Discussion member limit reached")
        if (!candidates(store, parent).containsAll(ids)) throw RpcError("BAD_REQUEST", "One or more members cannot access this channel")
        val channel = Channel(store.nextChannelId(), parent.communityId, parent.categoryId, call.str("name").trim(), "TEXT", "", parent.position,
            kind = "private", memberIds = ids.toMutableList())
        store.channels[channel.id] = channel
        store.privateThreads()[channel.id] = PrivateThread(channel.id, parent.id, call.userId)
        call.publish("communities", json("path" to "threads.createPrivate"))
        detail(call, channel)
    }

    mutation("threads.updatePrivate") { call ->
        val channel = privateOf(call)
        val p = managed(call, channel)
        call.optStr("name")?.let { channel.name = it.trim().ifEmpty { throw RpcError("BAD_REQUEST", "name must not be blank") } }
        if (call.input.has("locked")) p.locked = call.input.optBoolean("locked")
        if (call.input.has("archived")) p.archived = call.input.optBoolean("archived")
        p.revision++
        call.publish("communities", json("path" to "threads.updatePrivate"))
        detail(call, channel)
    }

    mutation("threads.changePrivateMember") { call ->
        val store = call.store
        val channel = privateOf(call)
        val p = store.privateThreads().getValue(channel.id)
        val userId = call.int("userId")
        val joined = call.input.optBoolean("joined")
        // Anyone may leave; adding others, or joining without being invited, takes management.
        if (!(userId == call.userId && !joined)) managed(call, channel)
        val parent = store.channel(p.parentChannelId)
        if (joined) {
            if (userId !in candidates(store, parent)) throw RpcError("BAD_REQUEST", "Member cannot access the parent channel")
            if (userId !in channel.memberIds && channel.memberIds.size >= MAX_PRIVATE_MEMBERS) throw RpcError("BAD_REQUEST", "Discussion member limit reached")
            if (userId !in channel.memberIds) channel.memberIds += userId
        } else channel.memberIds.remove(userId)
        p.revision++
        call.publish("communities", json("path" to "threads.changePrivateMember"))
        json("retainsAccess" to store.canView(userId, channel), "revision" to p.revision)
    }

    mutation("threads.deletePrivate") { call ->
        val store = call.store
        val channel = privateOf(call)
        managed(call, channel)
        store.channels.remove(channel.id)
        store.privateThreads().remove(channel.id)
        store.messages.values.removeIf { it.channelId == channel.id }
        call.publish("communities", json("path" to "threads.deletePrivate"))
        json("channelId" to channel.id)
    }
}

/** Adds a root's thread fields: forumTitle, replyCount and the thread's revision. */
internal fun Store.decorate(message: org.json.JSONObject): org.json.JSONObject {
    val id = message.optInt("id")
    if (message.optInt("parentMessageId") > 0) return message
    val state = threads()[id]
    message.put("replyCount", messages.values.count { it.parentMessageId == id })
    state?.forumTitle?.let { message.put("forumTitle", it) }
    if (state != null) message.put("thread", json("revision" to state.revision, "archived" to state.archived, "locked" to state.locked))
    return message
}

private fun canReply(store: Store, userId: Int, root: Message): Boolean {
    val perms = store.channelPermissions(userId, store.channel(root.channelId))
    return "SEND_MESSAGES" in perms && (store.threads()[root.id]?.locked != true || "MANAGE_THREADS" in perms)
}

/** The thread root named by messageId, if the caller may read it. */
private fun rootOf(call: Call): Message {
    val root = call.store.messages[call.int("messageId")]
    val channel = root?.let { call.store.channels[it.channelId] }
    if (root == null || root.parentMessageId != null || channel == null || !call.store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Thread not found")
    return root
}

private fun stateJson(call: Call, root: Message): org.json.JSONObject {
    val store = call.store
    val state = store.threads()[root.id]
    val manage = "MANAGE_THREADS" in store.channelPermissions(call.userId, store.channel(root.channelId))
    return json("messageId" to root.id, "revision" to (state?.revision ?: 1), "following" to (state?.followers?.contains(call.userId) == true),
        "archived" to (state?.archived == true), "locked" to (state?.locked == true), "canEdit" to (root.userId == call.userId),
        "canManage" to manage, "canReply" to canReply(store, call.userId, root))
}

private fun PrivateThread.summary() = json("parentChannelId" to parentChannelId, "revision" to revision, "locked" to locked, "archived" to archived)

private fun channelRef(ch: Channel) = json("id" to ch.id, "name" to ch.name, "communityId" to ch.communityId)

private fun threadJson(ch: Channel, p: PrivateThread) =
    json("id" to ch.id, "channelId" to ch.id, "name" to ch.name, "revision" to p.revision, "locked" to p.locked, "archived" to p.archived)

/** A text channel that may hold private discussions and that the caller can read. */
private fun privateParent(call: Call, id: Int): Channel {
    val parent = call.store.channel(id)
    if (!call.store.canView(call.userId, parent)) throw RpcError("NOT_FOUND", "Channel not found")
    if (parent.isConversation || parent.type != "TEXT" || parent.kind == "private") throw RpcError("BAD_REQUEST", "Private discussions need a text channel")
    return parent
}

private fun privateOf(call: Call): Channel {
    val channel = call.store.channels[call.int("channelId")]
    if (channel == null || call.store.privateThreads()[channel.id] == null || !call.store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Discussion not found")
    return channel
}

/** The discussion's creator and MANAGE_THREADS holders manage it; expectedRevision must match when sent. */
private fun managed(call: Call, channel: Channel): PrivateThread {
    val p = call.store.privateThreads().getValue(channel.id)
    if (p.createdBy != call.userId && "MANAGE_THREADS" !in call.store.channelPermissions(call.userId, call.store.channel(p.parentChannelId))) {
        throw RpcError("FORBIDDEN", "Missing permission MANAGE_THREADS")
    }
    call.optInt("expectedRevision")?.let { if (it != p.revision) throw RpcError("CONFLICT", "Discussion changed") }
    return p
}

/** Community members who can read the parent channel. */
private fun candidates(store: Store, parent: Channel): List<Int> =
    store.members.filter { it.communityId == parent.communityId && store.canView(it.userId, parent) }.map { it.userId }.distinct()

private fun detail(call: Call, channel: Channel): org.json.JSONObject {
    val store = call.store
    val p = store.privateThreads().getValue(channel.id)
    val manage = p.createdBy == call.userId || "MANAGE_THREADS" in store.channelPermissions(call.userId, store.channel(p.parentChannelId))
    return json("channel" to channelRef(channel), "thread" to threadJson(channel, p), "memberIds" to channel.memberIds,
        "canManage" to manage, "canLock" to manage, "canDelete" to manage,
        "retainsAccessAfterLeave" to ("MANAGE_THREADS" in store.channelPermissions(call.userId, store.channel(p.parentChannelId))))
}
