// Stand-in for the chat server: messages - messages.get (pages, oldest first), messages.getOne (in the channel asked for),
// messages.send (text, uploaded files, replies, thread parents, forwards, polls stored as given; not
// while the sender is timed out in the channel's community),
// messages.edit, messages.delete, messages.signalTyping and the messages.onChange subscription.
package chat.inorivoice.stub


private const val MAX_CONTENT = 4000

fun Routes.installMessages() {
    query("messages.get") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        if (!store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
        val parent = call.optInt("parentMessageId")?.takeIf { it > 0 }
        val before = call.optInt("before")?.takeIf { it > 0 }
        val limit = (call.optInt("limit") ?: 50).coerceIn(1, 100)
        val older = store.messages.values.filter { it.channelId == channel.id && it.parentMessageId == parent && (before == null || it.id < before) }
        val page = older.takeLast(limit)
        json("messages" to page.map(store::messageJson), "nextCursor" to (if (older.size > page.size) page.first().id else null))
    }

    query("messages.getOne") { call ->
        val message = visibleMessage(call, call.int("messageId"))
        if (call.optInt("channelId")?.takeIf { it > 0 }?.let { it != message.channelId } == true) throw RpcError("NOT_FOUND", "Message not found")
        call.store.messageJson(message)
    }

    mutation("messages.send") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        store.require(call.userId, channel, "SEND_MESSAGES")
        if ((store.timeouts()[channel.communityId to call.userId] ?: 0L) > System.currentTimeMillis()) throw RpcError("FORBIDDEN", "You are timed out in this server")
        val clientId = call.optStr("clientMessageId")?.takeIf { it.isNotBlank() }
        // A retried send with the same clientMessageId gets the first message back instead of a duplicate.
        store.messages.values.firstOrNull { clientId != null && it.clientMessageId == clientId && it.userId == call.userId }?.let { return@mutation it.id }
        val content = call.optStr("content").orEmpty()
        if (content.length > MAX_CONTENT) throw RpcError("BAD_REQUEST", "Message is longer than $MAX_CONTENT characters")
        val poll = call.input.optJSONObject("poll")
        if (poll != null) store.require(call.userId, channel, "CREATE_POLLS")
        val files = call.input.optJSONArray("files").let { array -> (0 until (array?.length() ?: 0)).map { array!!.get(it) } }.map { ref ->
            val file = (if (ref is Number) store.files.values.firstOrNull { it.id == ref.toInt() } else store.files[ref.toString()])
            file?.takeIf { it.ownerId == call.userId } ?: throw RpcError("BAD_REQUEST", "Unknown file $ref")
        }
        files.forEach { it.private = channel.isConversation }
        val replyTo = call.optInt("replyToMessageId")?.takeIf { it > 0 }?.also { id ->
            if (store.messages[id]?.channelId != channel.id) throw RpcError("NOT_FOUND", "Reply target is missing", mapOf("replyTargetMissing" to true))
        }
        val parent = call.optInt("parentMessageId")?.takeIf { it > 0 }?.also { id ->
            val root = store.messages[id]
            if (root == null || root.channelId != channel.id || root.parentMessageId != null) throw RpcError("NOT_FOUND", "Thread not found")
        }
        val forwarded = call.optInt("forwardMessageId")?.takeIf { it > 0 }?.let { id ->
            val source = try { visibleMessage(call, id) } catch (e: RpcError) { throw RpcError("FORBIDDEN", "Original message is unavailable") }
            json("messageId" to source.id, "channelId" to source.channelId, "userId" to source.userId, "content" to source.content,
                "createdAt" to source.createdAt, "attachments" to source.attachments.map(store::fileJson), "note" to call.optStr("forwardNote").orEmpty())
        }
        if (content.isBlank() && files.isEmpty() && poll == null && forwarded == null) throw RpcError("BAD_REQUEST", "Message is empty")
        val message = Message(store.nextId(store.messages.keys), channel.id, call.userId, content, System.currentTimeMillis(),
            replyTo = replyTo, parentMessageId = parent, attachments = files, forwarded = forwarded, poll = poll, clientMessageId = clientId)
        store.messages[message.id] = message
        store.lastRead[call.userId to channel.id] = message.id
        call.publish("messages", json("type" to "created", "message" to store.messageJson(message)))
        message.id
    }

    mutation("messages.edit") { call ->
        val message = visibleMessage(call, call.int("messageId"))
        if (message.userId != call.userId) throw RpcError("FORBIDDEN", "Only the author can edit a message")
        val content = call.str("content")
        if (content.length > MAX_CONTENT) throw RpcError("BAD_REQUEST", "Message is longer than $MAX_CONTENT characters")
        message.content = content
        message.editedAt = System.currentTimeMillis()
        call.store.decorate(call.store.messageJson(message)).also { call.publish("messages", json("type" to "updated", "message" to it)) }
    }

    mutation("messages.delete") { call ->
        val store = call.store
        val message = visibleMessage(call, call.int("messageId"))
        if (message.userId != call.userId && "MANAGE_MESSAGES" !in store.channelPermissions(call.userId, store.channel(message.channelId))) {
            throw RpcError("FORBIDDEN", "Missing permission MANAGE_MESSAGES")
        }
        store.messages.values.removeIf { it.id == message.id || it.parentMessageId == message.id }
        call.publish("messages", json("type" to "deleted", "message" to json("id" to message.id, "channelId" to message.channelId, "parentMessageId" to message.parentMessageId)))
        json("messageId" to message.id)
    }

    mutation("messages.signalTyping") { call ->
        call.store.require(call.userId, call.store.channel(call.int("channelId")), "SEND_MESSAGES")
        true
    }

    subscription("messages.onChange") { call ->
        val store = call.store
        val only = call.optInt("channelId")?.takeIf { it > 0 }
        if (only != null && !store.canView(call.userId, store.channel(only))) throw RpcError("NOT_FOUND", "Channel not found");
        { event ->
            val channelId = event.data.optJSONObject("message")?.optInt("channelId") ?: 0
            val channel = store.channels[channelId]
            event.data.takeIf { event.topic == "messages" && (only == null || only == channelId) && channel != null && store.canView(call.userId, channel) }
        }
    }
}

/** The message, if the caller may see its channel; NOT_FOUND otherwise. */
private fun visibleMessage(call: Call, id: Int): Message {
    val message = call.store.messages[id] ?: throw RpcError("NOT_FOUND", "Message not found")
    val channel = call.store.channels[message.channelId]
    if (channel == null || !call.store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Message not found")
    return message
}

