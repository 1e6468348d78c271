// Stand-in for the chat server: the paths of the community events area - communityEvents.list
// (views upcoming/all/past/mine/manage, offset cursor, creatable voice channels), .get, .interested,
// .notifications, .create (idempotent per clientEventId), .update, .setCover, .setStatus, .delete
// (all checked against expectedRevision), .setInterested, .readNotification and the
// communityEvents.onChange subscription ({communityId}).
package chat.inorivoice.stub

import java.time.ZoneId

class ScheduledEvent(
    val id: Int, val communityId: Int, val creatorId: Int, val clientEventId: String?, var title: String, var description: String,
    var kind: String, var channelId: Int?, var location: String, var startsAt: Long, var endsAt: Long?, var timeZone: String,
) {
    var status = "scheduled"
    var revision = 1
    var cover: StoredFile? = null
    val interested = linkedSetOf<Int>()
}

/** One update per (user, event): the latest kind of change and when the user read it (0 = unread). */
class EventNotification(val userId: Int, val eventId: Int, var type: String, var createdAt: Long, var readAt: Long = 0)

private val Store.events get() = area("events") { linkedMapOf<Int, ScheduledEvent>() }
private val Store.eventNotifications get() = area("eventNotifications") { mutableListOf<EventNotification>() }
private const val MAX_TIME = 4_102_444_800_000L

private fun Store.canManageEvent(userId: Int, e: ScheduledEvent) =
    e.creatorId == userId || "MANAGE_EVENTS" in communityPermissions(userId, e.communityId)

private fun Store.canCreateIn(userId: Int, ch: Channel) =
    ch.type == "VOICE" && canView(userId, ch) && channelPermissions(userId, ch).let { "CREATE_EVENTS" in it || "MANAGE_EVENTS" in it }

private fun Store.eventJson(e: ScheduledEvent, userId: Int) = json(
    "id" to e.id, "communityId" to e.communityId, "creatorId" to e.creatorId, "title" to e.title, "description" to e.description,
    "kind" to e.kind, "channelId" to e.channelId, "location" to e.location, "startsAt" to e.startsAt, "endsAt" to e.endsAt,
    "timeZone" to e.timeZone, "status" to e.status, "revision" to e.revision, "cover" to e.cover?.let(::fileJson),
    "interestedCount" to e.interested.size, "interested" to (userId in e.interested), "canManage" to canManageEvent(userId, e),
    "canJoin" to (e.kind == "voice" && e.status != "canceled" && e.status != "completed" &&
        e.channelId?.let { channels[it] }?.let { "JOIN_VOICE_CHANNELS" in channelPermissions(userId, it) } == true),
)

/** The event as [userId] may see it: a member of its community who can see its voice channel. */
private fun Call.event(id: Int = int("eventId")): ScheduledEvent {
    val e = store.events[id]
    if (e == null || store.member(userId, e.communityId) == null || e.channelId?.let { store.channels[it]?.let { ch -> store.canView(userId, ch) } } == false)
        throw RpcError("NOT_FOUND", "Event not found")
    return e
}

private fun Call.managed(): ScheduledEvent {
    val e = event()
    if (!store.canManageEvent(userId, e)) throw RpcError("FORBIDDEN", "Missing permission MANAGE_EVENTS")
    if (optInt("expectedRevision") != e.revision) throw RpcError("CONFLICT", "The event changed")
    return e
}

/** Checks and applies the editable fields; a new event's start must lie ahead. */
private fun Call.applyBody(e: ScheduledEvent, creating: Boolean) {
    val title = optStr("title").orEmpty().trim()
    val description = optStr("description").orEmpty().trim()
    val location = optStr("location").orEmpty().trim()
    if (title.isEmpty() || title.length > 100 || description.length > 2000 || location.length > 1000) throw RpcError("BAD_REQUEST", "Invalid text")
    val kind = optStr("kind") ?: e.kind
    val zone = optStr("timeZone").orEmpty()
    if (kind !in setOf("voice", "external") || runCatching { ZoneId.of(zone) }.isFailure) throw RpcError("BAD_REQUEST", "Invalid kind or time zone")
    val channelId = if (kind == "voice") optInt("channelId") else null
    if (kind == "voice") {
        val ch = channelId?.let { store.channels[it] }
        if (ch == null || ch.communityId != e.communityId || ch.type != "VOICE" || !store.canView(userId, ch)) throw RpcError("BAD_REQUEST", "Choose a voice channel")
        if (creating && !store.canCreateIn(userId, ch)) throw RpcError("FORBIDDEN", "Missing permission CREATE_EVENTS")
    } else if (location.isEmpty() || optInt("endsAt") == null) throw RpcError("BAD_REQUEST", "External events need a location and an end")
    val startsAt = if (e.status == "active") e.startsAt else input.optLong("startsAt", -1)
    val endsAt = if (input.isNull("endsAt")) null else input.optLong("endsAt")
    if (startsAt < 0 || startsAt > MAX_TIME || endsAt != null && (endsAt <= startsAt || endsAt > MAX_TIME)) throw RpcError("BAD_REQUEST", "Invalid times")
    if (e.status == "scheduled" && startsAt <= System.currentTimeMillis()) throw RpcError("BAD_REQUEST", "The start must be in the future")
    if (e.status == "active" && (kind != e.kind || channelId != e.channelId || location != e.location || zone != e.timeZone)) throw RpcError("BAD_REQUEST", "An active event keeps its kind, place and zone")
    e.title = title; e.description = description; e.kind = kind; e.channelId = channelId; e.location = location
    e.startsAt = startsAt; e.endsAt = endsAt; e.timeZone = zone
}

/** Records an update for [userIds] (not the actor) and tells the community's listeners. */
private fun Call.changed(e: ScheduledEvent, type: String? = null, userIds: Collection<Int> = emptyList()) {
    val now = System.currentTimeMillis()
    if (type != null) userIds.filter { it != userId }.forEach { user ->
        val row = store.eventNotifications.firstOrNull { it.userId == user && it.eventId == e.id }
        if (row == null) store.eventNotifications += EventNotification(user, e.id, type, now)
        else { row.type = type; row.createdAt = now; row.readAt = 0 }
    }
    publish("communityEvents", json("communityId" to e.communityId, "eventId" to e.id))
}

private fun <T> page(items: List<T>, call: Call, limit: Int): Pair<List<T>, Int?> {
    val from = (call.optInt("cursor") ?: 0).coerceAtLeast(0)
    val size = (call.optInt("limit") ?: limit).coerceIn(1, 100)
    val shown = items.drop(from).take(size)
    return shown to (from + size).takeIf { it < items.size }
}

fun Routes.installEvents() {
    query("communityEvents.list") { call ->
        val store = call.store
        val communityId = call.int("communityId")
        if (store.communities[communityId] == null || store.member(call.userId, communityId) == null) throw RpcError("NOT_FOUND", "Community not found")
        val visible = store.events.values.filter { it.communityId == communityId && runCatching { call.event(it.id) }.isSuccess }
        val open = setOf("scheduled", "active")
        val items = when (call.optStr("view") ?: "upcoming") {
            "past" -> visible.filter { it.status !in open }.sortedWith(compareByDescending<ScheduledEvent> { it.startsAt }.thenByDescending { it.id })
            "all" -> visible.sortedWith(compareBy({ it.startsAt }, { it.id }))
            "mine" -> visible.filter { it.status in open && call.userId in it.interested }.sortedWith(compareBy({ it.startsAt }, { it.id }))
            "manage" -> visible.filter { it.status in open && store.canManageEvent(call.userId, it) }.sortedWith(compareBy({ it.startsAt }, { it.id }))
            else -> visible.filter { it.status in open }.sortedWith(compareBy({ it.startsAt }, { it.id }))
        }
        val (shown, next) = page(items, call, 30)
        val voice = store.channels.values.filter { it.communityId == communityId && it.type == "VOICE" && store.canView(call.userId, it) }
        json(
            "items" to shown.map { store.eventJson(it, call.userId) }, "nextCursor" to next,
            "voiceChannels" to voice.map { json("id" to it.id, "name" to it.name, "canCreate" to store.canCreateIn(call.userId, it),
                "canManage" to ("MANAGE_EVENTS" in store.channelPermissions(call.userId, it))) },
            "canCreateExternal" to store.communityPermissions(call.userId, communityId).let { "CREATE_EVENTS" in it || "MANAGE_EVENTS" in it },
        )
    }

    query("communityEvents.get") { call -> call.store.eventJson(call.event(), call.userId) }

    query("communityEvents.interested") { call ->
        val e = call.event()
        val (shown, next) = page(e.interested.toList(), call, 50)
        json("userIds" to shown, "nextCursor" to next)
    }

    query("communityEvents.notifications") { call ->
        val store = call.store
        val communityId = call.int("communityId")
        if (store.member(call.userId, communityId) == null) throw RpcError("NOT_FOUND", "Community not found")
        val rows = store.eventNotifications.filter { it.userId == call.userId }
            .mapNotNull { n -> runCatching { call.event(n.eventId) }.getOrNull()?.takeIf { it.communityId == communityId }?.let { n to it } }
            .sortedByDescending { it.first.createdAt }
        val (shown, next) = page(rows, call, 30)
        json(
            "items" to shown.map { (n, e) -> json("id" to e.id, "type" to n.type, "createdAt" to n.createdAt, "readAt" to n.readAt, "event" to store.eventJson(e, call.userId)) },
            "nextCursor" to next, "unreadCount" to rows.count { it.first.readAt == 0L },
        )
    }

    mutation("communityEvents.create") { call ->
        val store = call.store
        val communityId = call.int("communityId")
        if (store.communities[communityId] == null || store.member(call.userId, communityId) == null) throw RpcError("NOT_FOUND", "Community not found")
        val clientId = call.optStr("clientEventId")?.takeIf { it.isNotBlank() }
        store.events.values.firstOrNull { clientId != null && it.clientEventId == clientId && it.creatorId == call.userId }?.let { return@mutation store.eventJson(it, call.userId) }
        val e = ScheduledEvent(store.nextId(store.events.keys), communityId, call.userId, clientId, "", "", call.optStr("kind") ?: "", null, "", 0, null, "")
        if (call.optStr("kind") == "external" && store.communityPermissions(call.userId, communityId).none { it == "CREATE_EVENTS" || it == "MANAGE_EVENTS" })
            throw RpcError("FORBIDDEN", "Missing permission CREATE_EVENTS")
        call.applyBody(e, creating = true)
        store.events[e.id] = e
        call.changed(e, "created", store.members.filter { it.communityId == communityId }.map { it.userId })
        store.eventJson(e, call.userId)
    }

    mutation("communityEvents.update") { call ->
        val e = call.managed()
        if (e.status !in setOf("scheduled", "active")) throw RpcError("BAD_REQUEST", "The event is over")
        call.applyBody(e, creating = false)
        e.revision++
        call.changed(e, "updated", e.interested)
        call.store.eventJson(e, call.userId)
    }

    mutation("communityEvents.setCover") { call ->
        val store = call.store
        val e = call.managed()
        val file = call.optStr("fileId")?.let { id -> store.files[id]?.takeIf { it.ownerId == call.userId } ?: throw RpcError("BAD_REQUEST", "Unknown file $id") }
        file?.private = false
        e.cover = file
        e.revision++
        call.changed(e)
        store.eventJson(e, call.userId)
    }

    mutation("communityEvents.setStatus") { call ->
        val e = call.managed()
        val next = call.str("status")
        val allowed = when (e.status) { "scheduled" -> setOf("active", "canceled"); "active" -> setOf("completed"); else -> emptySet() }
        if (next !in allowed) throw RpcError("BAD_REQUEST", "Cannot move a ${e.status} event to $next")
        e.status = next
        if (next == "active") e.startsAt = minOf(e.startsAt, System.currentTimeMillis())
        if (next == "completed") e.endsAt = System.currentTimeMillis().coerceAtLeast(e.startsAt + 1)
        e.revision++
        call.changed(e, next, e.interested)
        call.store.eventJson(e, call.userId)
    }

    mutation("communityEvents.delete") { call ->
        val store = call.store
        val e = call.managed()
        store.events.remove(e.id)
        store.eventNotifications.removeIf { it.eventId == e.id }
        call.changed(e)
        json("eventId" to e.id)
    }

    mutation("communityEvents.setInterested") { call ->
        val e = call.event()
        val interested = call.input.optBoolean("interested")
        if (interested && e.status !in setOf("scheduled", "active")) throw RpcError("BAD_REQUEST", "The event is over")
        if (interested) e.interested += call.userId else e.interested -= call.userId
        call.changed(e)
        call.store.eventJson(e, call.userId)
    }

    mutation("communityEvents.readNotification") { call ->
        val e = call.event()
        call.store.eventNotifications.filter { it.userId == call.userId && it.eventId == e.id && it.readAt == 0L }.forEach { it.readAt = System.currentTimeMillis() }
        json("eventId" to e.id)
    }

    // Pushes {communityId, eventId} to members of the community whose events changed.
    subscription("communityEvents.onChange") { call ->
        { event -> event.data.takeIf { event.topic == "communityEvents" && call.store.member(call.userId, it.optInt("communityId")) != null } }
    }
}
