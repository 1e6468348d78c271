// Stand-in for the chat server: the paths of the extras (pins, bookmarks, search, polls, notifications) area.
// Pins (messages.pinned, messages.pin), saved messages with reminders (bookmarks.list, .set, .remind and the
// bookmarks.onChange stream; a reminder is delivered by a timer when it falls due), messages.search (messages and
// files), polls on poll messages (polls.get, .vote, .end, .voters), the notification inbox (notifications.get,
// .read and the "notification" stream; messages.send is wrapped to notify DMs, replies, thread replies and
// mentions) and the account's preferences and drafts (userData.get, userData.savePreference, userData.saveDraft), where
// notification mutes live.
package chat.inorivoice.stub

import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

private class Pin(val at: Long, val by: Int)
private class Saved(val createdAt: Long, var remindAt: Long? = null, var remindedAt: Long? = null)
private class PollOption(val id: Int, val text: String, val emoji: String)
private class Poll(val question: String, val options: List<PollOption>, val allowMultiple: Boolean, val expiresAt: Long) {
    var closedAt: Long? = null
    var revision = 1
    /** Voter -> chosen option ids, in the order the votes were cast. */
    val votes = linkedMapOf<Int, List<Int>>()
    fun closed(now: Long = System.currentTimeMillis()) = closedAt != null || expiresAt <= now
}
private class Notice(
    val id: Int, val userId: Int, val kind: String, val message: Message, val authorId: Int, val mentionSource: String?, var readAt: Long? = null,
)
private class Preference(val value: Any, val revision: Int)
private class Draft(val channelId: Int, val parentMessageId: Int, val content: String, val title: String, val revision: Int, val updatedAt: Long)

private val reminderTimer = Timer("bookmark-reminders", true)
private const val MONTH = 30L * 24 * 60 * 60 * 1000

private fun Store.pins() = area("pins") { mutableMapOf<Int, Pin>() }
private fun Store.saved(userId: Int) = area("bookmarks") { mutableMapOf<Int, LinkedHashMap<Int, Saved>>() }.getOrPut(userId) { linkedMapOf() }
private fun Store.notices() = area("notifications") { mutableListOf<Notice>() }
private fun Store.preferences(userId: Int) = area("preferences") { mutableMapOf<Int, MutableMap<String, Preference>>() }.getOrPut(userId) { mutableMapOf() }
private fun Store.drafts(userId: Int) = area("drafts") { mutableMapOf<Int, MutableMap<String, Draft>>() }.getOrPut(userId) { linkedMapOf() }
private fun Draft.toJson() = json("channelId" to channelId, "parentMessageId" to parentMessageId, "content" to content, "title" to title, "revision" to revision, "updatedAt" to updatedAt)

/** The value of one of the user's account preferences, or null when it was never saved. */
internal fun Store.accountPreference(userId: Int, key: String): Any? = preferences(userId)[key]?.value

/** The poll of a poll message, made from what was sent the first time it is asked for. */
private fun Store.poll(m: Message): Poll? {
    val sent = m.poll ?: return null
    return area("polls") { mutableMapOf<Int, Poll>() }.getOrPut(m.id) {
        val options = sent.optJSONArray("options").objects().mapIndexed { i, o -> PollOption(i + 1, o.optString("text"), o.optString("emoji")) }
        Poll(sent.optString("question"), options, sent.optBoolean("allowMultiple"), m.createdAt + sent.optLong("durationMinutes", 1440) * 60_000)
    }
}

private fun Poll.summary() = json(
    "question" to question, "allowMultiple" to allowMultiple, "expiresAt" to expiresAt, "closedAt" to closedAt, "closed" to closed(),
    "revision" to revision, "totalVoters" to votes.count { it.value.isNotEmpty() },
    "options" to options.map { o -> json("id" to o.id, "text" to o.text, "emoji" to o.emoji, "votes" to votes.values.count { o.id in it }) },
)

private fun Store.pollFor(call: Call, m: Message, poll: Poll) = poll.summary().apply {
    put("messageId", m.id)
    put("selectedOptionIds", JSONArray(poll.votes[call.userId].orEmpty()))
    put("canVote", !poll.closed())
    put("canEnd", !poll.closed() && (m.userId == call.userId || "MANAGE_MESSAGES" in channelPermissions(call.userId, channel(m.channelId))))
}

/** Adds a message's pin and its poll's live summary to the JSON the clients get. */
internal fun extrasMessageFields(store: Store, m: Message, out: JSONObject) {
    store.pins()[m.id]?.let { pin ->
        out.put("pinned", true).put("pinnedAt", pin.at).put("pinnedByUser", store.users[pin.by]?.toJson() ?: json("id" to pin.by))
    }
    store.poll(m)?.let { out.put("poll", it.summary()) }
}

private fun visible(call: Call, id: Int): Message {
    val message = call.store.messages[id] ?: throw RpcError("NOT_FOUND", "Message not found")
    val channel = call.store.channels[message.channelId]
    if (channel == null || !call.store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Message not found")
    return message
}

private fun changed(call: Call, m: Message) =
    call.publish("messages", json("type" to "updated", "message" to call.store.decorate(call.store.messageJson(m)).put("user", call.store.users[m.userId]?.toJson())))

/** The caller's saved-message ids and reminders, as the app's bookmark state reads them. */
private fun bookmarkState(store: Store, userId: Int): JSONObject {
    val saved = store.saved(userId).filterKeys { store.messages[it] != null }
    return json("bookmarkMessageIds" to saved.keys.toList(),
        "bookmarkReminders" to saved.filterValues { it.remindAt != null }.map { (id, s) -> json("messageId" to id, "remindAt" to s.remindAt, "remindedAt" to s.remindedAt) })
}

private fun bookmarksChanged(server: StubServer, userId: Int) =
    server.publish(Event("bookmarks", json("userId" to userId, "state" to bookmarkState(server.store, userId))))

private fun scheduleReminder(server: StubServer, userId: Int, messageId: Int, at: Long) {
    reminderTimer.schedule(object : TimerTask() {
        override fun run() = synchronized(server.lock) {
            val saved = server.store.saved(userId)[messageId] ?: return
            if (saved.remindAt != at || saved.remindedAt != null) return
            saved.remindedAt = System.currentTimeMillis()
            bookmarksChanged(server, userId)
        }
    }, (at - System.currentTimeMillis()).coerceAtLeast(0))
}

private fun noticeJson(n: Notice) = json(
    "id" to n.id, "kind" to n.kind, "messageId" to n.message.id, "channelId" to n.message.channelId, "parentMessageId" to n.message.parentMessageId,
    "authorId" to n.authorId, "preview" to n.message.content.replace(Regex("<[^>]*>"), "").take(200), "createdAt" to n.message.createdAt,
    "readAt" to n.readAt, "mentionSource" to n.mentionSource,
)

/** Who a new message notifies and why: a DM's other members, mentioned users, the replied-to author, the thread's author. */
private fun notify(call: Call, m: Message) {
    val store = call.store
    val channel = store.channel(m.channelId)
    val reasons = linkedMapOf<Int, Pair<String, String?>>()
    fun add(userId: Int, kind: String, source: String? = null) {
        if (userId != m.userId && userId !in reasons && store.users[userId] != null && store.canView(userId, channel)) reasons[userId] = kind to source
    }
    if (channel.isConversation) channel.memberIds.forEach { add(it, "direct") }
    Regex("data-user-id=\"?(\\d+)").findAll(m.content).forEach { add(it.groupValues[1].toInt(), "mention", "user") }
    Regex("@([A-Za-z0-9_.-]+)").findAll(m.content).forEach { match ->
        val name = match.groupValues[1]
        if (name == "everyone" || name == "here") {
            if ("MENTION_EVERYONE" in store.channelPermissions(m.userId, channel)) store.members.filter { it.communityId == channel.communityId }.forEach { add(it.userId, "mention", "everyone") }
        } else store.userByName(name)?.let { add(it.id, "mention", "user") }
    }
    m.replyTo?.let { store.messages[it] }?.let { add(it.userId, "reply") }
    m.parentMessageId?.let { store.messages[it] }?.let { add(it.userId, "thread") }
    val notices = store.notices()
    reasons.forEach { (userId, why) ->
        val notice = Notice(store.nextId(notices.map { it.id }), userId, why.first, m, m.userId, why.second)
        notices += notice
        call.publish("notification", json("userId" to userId, "type" to "created", "notification" to noticeJson(notice)))
    }
}

private fun pageAfter(rows: List<JSONObject>, limit: Int, cursorKey: String): Pair<List<JSONObject>, JSONObject?> {
    val page = rows.take(limit)
    return page to (if (rows.size > page.size) json(cursorKey to page.last().optInt(cursorKey)) else null)
}

fun Routes.installExtras() {
    // ── pins ──
    query("messages.pinned") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        if (!store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
        val pins = store.pins()
        val rows = store.messages.values.filter { it.channelId == channel.id && it.parentMessageId == null && it.id in pins }
            .sortedWith(compareByDescending<Message> { pins[it.id]!!.at }.thenByDescending { it.id })
        json("messages" to rows.map { store.messageJson(it).put("user", store.users[it.userId]?.toJson()) })
    }

    mutation("messages.pin") { call ->
        val store = call.store
        val message = visible(call, call.int("messageId"))
        store.require(call.userId, store.channel(message.channelId), "PIN_MESSAGES")
        if (message.parentMessageId != null) throw RpcError("BAD_REQUEST", "Only top-level messages can be pinned")
        val pinned = call.input.optBoolean("pinned", true)
        if (pinned) store.pins().getOrPut(message.id) { Pin(System.currentTimeMillis(), call.userId) } else store.pins().remove(message.id)
        changed(call, message)
        json("messageId" to message.id, "pinned" to pinned)
    }

    // ── saved messages and reminders ──
    query("bookmarks.list") { call ->
        val store = call.store
        val rows = store.saved(call.userId).entries.reversed().mapNotNull { (id, saved) ->
            val message = try { visible(call, id) } catch (e: RpcError) { return@mapNotNull null }
            json("message" to store.messageJson(message), "createdAt" to saved.createdAt, "remindAt" to saved.remindAt, "remindedAt" to saved.remindedAt)
        }
        bookmarkState(store, call.userId).put("bookmarks", JSONArray(rows))
    }

    mutation("bookmarks.set") { call ->
        val id = call.int("messageId")
        val saved = call.store.saved(call.userId)
        if (call.input.optBoolean("saved", true)) saved.getOrPut(visible(call, id).id) { Saved(System.currentTimeMillis()) }
        else if (saved.remove(id) == null) throw RpcError("NOT_FOUND", "Saved message not found")
        bookmarksChanged(call.server, call.userId)
        bookmarkState(call.store, call.userId)
    }

    mutation("bookmarks.remind") { call ->
        val id = call.int("messageId")
        val saved = call.store.saved(call.userId)[id] ?: throw RpcError("NOT_FOUND", "Saved message not found")
        val at = call.input.optLong("remindAt").takeIf { !call.input.isNull("remindAt") }
        val now = System.currentTimeMillis()
        if (at != null && (at <= now || at > now + MONTH)) throw RpcError("BAD_REQUEST", "Reminders must be within the next 30 days")
        saved.remindAt = at
        saved.remindedAt = null
        if (at != null) scheduleReminder(call.server, call.userId, id, at)
        bookmarksChanged(call.server, call.userId)
        bookmarkState(call.store, call.userId)
    }

    subscription("bookmarks.onChange") { call -> { event -> event.data.optJSONObject("state").takeIf { event.topic == "bookmarks" && event.data.optInt("userId") == call.userId } } }

    // ── search ──
    query("messages.search") { call ->
        val store = call.store
        val text = call.str("query").trim()
        if (text.length !in 2..200) throw RpcError("BAD_REQUEST", "The search needs 2 to 200 characters")
        val only = call.optInt("channelId")?.takeIf { it > 0 }?.let { store.channel(it) }
        if (only != null && !store.canView(call.userId, only)) throw RpcError("NOT_FOUND", "Channel not found")
        val limit = 25
        val found = store.messages.values.reversed().filter { m ->
            val channel = store.channels[m.channelId]
            channel != null && (only == null || only.id == channel.id) && store.canView(call.userId, channel)
        }
        val out = JSONObject()
        if (call.input.optBoolean("includeMessages", true)) {
            val before = call.input.optJSONObject("cursor")?.optInt("beforeId")?.takeIf { it > 0 } ?: Int.MAX_VALUE
            val rows = found.filter { it.id < before && it.content.replace(Regex("<[^>]*>"), "").contains(text, ignoreCase = true) }
                .map { store.messageJson(it).put("beforeId", it.id) }
            val (page, next) = pageAfter(rows, limit, "beforeId")
            out.put("messages", JSONArray(page)).put("nextCursor", next ?: JSONObject.NULL)
        }
        if (call.input.optBoolean("includeFiles", true)) {
            val before = call.input.optJSONObject("fileCursor")?.optInt("beforeId")?.takeIf { it > 0 } ?: Int.MAX_VALUE
            val rows = found.filter { it.id < before }.flatMap { m ->
                m.attachments.filter { it.originalName.contains(text, ignoreCase = true) }
                    .map { json("messageId" to m.id, "channelId" to m.channelId, "file" to store.fileJson(it), "message" to store.messageJson(m), "beforeId" to m.id) }
            }
            val (page, next) = pageAfter(rows, limit, "beforeId")
            out.put("files", JSONArray(page)).put("nextFileCursor", next ?: JSONObject.NULL)
        }
        out
    }

    // ── polls ──
    fun pollMessage(call: Call): Pair<Message, Poll> {
        val message = visible(call, call.int("messageId"))
        return message to (call.store.poll(message) ?: throw RpcError("NOT_FOUND", "Poll not found"))
    }

    query("polls.get") { call -> pollMessage(call).let { (m, poll) -> call.store.pollFor(call, m, poll) } }

    mutation("polls.vote") { call ->
        val (message, poll) = pollMessage(call)
        if (poll.closed()) throw RpcError("BAD_REQUEST", "The poll has ended")
        val ids = call.input.optJSONArray("optionIds").ints().distinct()
        if (ids.any { id -> poll.options.none { it.id == id } }) throw RpcError("BAD_REQUEST", "Unknown option")
        if (!poll.allowMultiple && ids.size > 1) throw RpcError("BAD_REQUEST", "This poll takes one answer")
        val expected = call.input.optJSONArray("expectedOptionIds")
        if (expected != null && expected.ints().toSet() != poll.votes[call.userId].orEmpty().toSet()) throw RpcError("CONFLICT", "Your vote changed elsewhere")
        if (ids.isEmpty()) poll.votes.remove(call.userId) else { poll.votes.remove(call.userId); poll.votes[call.userId] = ids }
        poll.revision++
        changed(call, message)
        call.store.pollFor(call, message, poll)
    }

    mutation("polls.end") { call ->
        val (message, poll) = pollMessage(call)
        if (poll.closed()) throw RpcError("BAD_REQUEST", "The poll has ended")
        if (!call.store.pollFor(call, message, poll).optBoolean("canEnd")) throw RpcError("FORBIDDEN", "Only the author or a moderator can end this poll")
        poll.closedAt = System.currentTimeMillis()
        poll.revision++
        changed(call, message)
        call.store.pollFor(call, message, poll)
    }

    query("polls.voters") { call ->
        val (_, poll) = pollMessage(call)
        val option = call.int("optionId")
        if (poll.options.none { it.id == option }) throw RpcError("NOT_FOUND", "Option not found")
        val voters = poll.votes.filterValues { option in it }.keys.toList()
        val from = (call.optInt("cursor") ?: 0).coerceAtLeast(0)
        val page = voters.drop(from).take((call.optInt("limit") ?: 50).coerceIn(1, 100))
        json("userIds" to page, "nextCursor" to (from + page.size).takeIf { it < voters.size })
    }

    // ── notifications ──
    val send = this["messages.send"]!!.handler!!
    mutation("messages.send") { call ->
        val id = send(call)
        (id as? Number)?.let { call.store.messages[it.toInt()] }?.takeIf { it.userId == call.userId && call.store.notices().none { n -> n.message === it } }?.let { notify(call, it) }
        id
    }

    query("notifications.get") { call ->
        val store = call.store
        val before = call.optInt("beforeId")?.takeIf { it > 0 } ?: Int.MAX_VALUE
        val mine = store.notices().filter { n ->
            n.userId == call.userId && n.id < before && store.messages[n.message.id] === n.message &&
                store.channels[n.message.channelId]?.let { store.canView(call.userId, it) } == true
        }.sortedByDescending { it.id }
        val page = mine.take((call.optInt("limit") ?: 50).coerceIn(1, 100))
        json("notifications" to page.map(::noticeJson), "nextCursor" to (if (mine.size > page.size) page.last().id else 0))
    }

    mutation("notifications.read") { call ->
        val ids = call.input.optJSONArray("ids").ints().toSet()
        if (ids.isEmpty() || ids.size > 100) throw RpcError("BAD_REQUEST", "Send 1 to 100 ids")
        val now = System.currentTimeMillis()
        val mine = call.store.notices().filter { it.userId == call.userId && it.id in ids }
        val newlyRead = mine.filter { it.readAt == null }.onEach { it.readAt = now }
        if (newlyRead.isNotEmpty()) call.publish("notification", json("userId" to call.userId, "type" to "read", "ids" to newlyRead.map { it.id }, "readAt" to now))
        json("ids" to mine.map { it.id })
    }

    subscription("notification") { call -> { event -> event.data.takeIf { event.topic == "notification" && it.optInt("userId") == call.userId } } }

    // ── the account's preferences ──
    query("userData.get") { call ->
        json("preferences" to call.store.preferences(call.userId).map { (key, p) -> json("key" to key, "value" to p.value, "revision" to p.revision) },
            "drafts" to call.store.drafts(call.userId).values.map { it.toJson() })
    }

    // A draft per channel and thread; a save names the revision it was based on, and one made elsewhere since is a conflict.
    mutation("userData.saveDraft") { call ->
        val store = call.store
        val channel = store.channels[call.int("channelId")]
        if (channel == null || !store.canView(call.userId, channel)) throw RpcError("FORBIDDEN", "You can't write in this channel")
        val parent = call.optInt("parentMessageId") ?: 0
        if (parent != 0 && store.messages[parent]?.channelId != channel.id) throw RpcError("FORBIDDEN", "The thread is not in this channel")
        val content = call.optStr("content").orEmpty()
        if (content.length > 4000) throw RpcError("BAD_REQUEST", "The draft is too long")
        val drafts = store.drafts(call.userId)
        val revision = drafts["${channel.id}:$parent"]?.revision ?: 0
        if ((call.optInt("expectedRevision") ?: 0) != revision) throw RpcError("CONFLICT", "The draft changed on another device")
        val draft = Draft(channel.id, parent, content, call.optStr("title").orEmpty().take(100), revision + 1, System.currentTimeMillis())
        drafts["${channel.id}:$parent"] = draft
        draft.toJson()
    }

    mutation("userData.savePreference") { call ->
        val key = call.str("key")
        val prefs = call.store.preferences(call.userId)
        val revision = prefs[key]?.revision ?: 0
        if ((call.optInt("expectedRevision") ?: revision) != revision) throw RpcError("CONFLICT", "The preference changed elsewhere")
        val value = call.input.opt("value") ?: throw RpcError("BAD_REQUEST", "value is required")
        prefs[key] = Preference(value, revision + 1)
        json("key" to key, "value" to value, "revision" to revision + 1)
    }
}
