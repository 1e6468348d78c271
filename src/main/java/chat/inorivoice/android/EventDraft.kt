/*
 * Holds the editable Compose state of an event being created or edited, seeded from a server JSON
 * object or, for a new event, a start one hour from now that lasts one hour. error() checks the
 * fields and returns a short code or null, values() turns the date and time strings back into
 * epoch millis, and input() wraps them for a create or update request. adopt() loads every field
 * from a newer server copy, while rebase() takes only revision and status, plus the fixed start
 * details once the event is active.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import org.json.JSONObject

class EventDraft(
    val original: JSONObject? = null,
    now: Long = System.currentTimeMillis(),
    zone: String = ZoneId.systemDefault().id,
) {
    val cover = EventCoverDraft(original)

    private val start: ZonedDateTime = Instant.ofEpochMilli(original?.optLong("startsAt") ?: now + 3_600_000)
        .atZone(ZoneId.of(original?.s("timeZone") ?: zone))
    /**
     * The end falls back to one hour after the start when endsAt is absent or not positive, and it
     * always uses the start's zone.
     */
    private val end: ZonedDateTime = Instant.ofEpochMilli(
        original?.optLong("endsAt")?.takeIf { it > 0 } ?: start.toInstant().toEpochMilli() + 3_600_000,
    ).atZone(start.zone)

    var title by mutableStateOf(original?.s("title").orEmpty())
    var description by mutableStateOf(original?.s("description").orEmpty())
    var kind by mutableStateOf(original?.s("kind") ?: "external")
    var channelId by mutableIntStateOf(original?.id("channelId") ?: 0)
    var location by mutableStateOf(original?.s("location").orEmpty())
    var zone by mutableStateOf(start.zone.id)
    var startDate by mutableStateOf(start.toLocalDate().format(eventDateFormat))
    var startTime by mutableStateOf(start.toLocalTime().format(eventTimeFormat))
    var endDate by mutableStateOf(end.toLocalDate().format(eventDateFormat))
    var endTime by mutableStateOf(end.toLocalTime().format(eventTimeFormat))
    /**
     * A new draft has an end by default; an existing one has an end only if its endsAt is
     * positive.
     */
    var hasEnd by mutableStateOf(original == null || original.optLong("endsAt") > 0)
    /**
     * Stores the stored offset's position among the offsets valid at that local time, so a wall
     * time that occurs twice maps back to the same instant; new drafts keep null.
     */
    var startOffset: Int? by mutableStateOf(
        original?.let { start.zone.rules.getValidOffsets(start.toLocalDateTime()).indexOf(start.offset) },
    )
    var endOffset: Int? by mutableStateOf(
        original?.let { end.zone.rules.getValidOffsets(end.toLocalDateTime()).indexOf(end.offset) },
    )
    var revision by mutableIntStateOf(original?.id("revision") ?: 0)
    var status by mutableStateOf(original?.s("status") ?: "scheduled")
    /**
     * Once an event is active its start is fixed, so error() and values() read this instead of the
     * edited start fields.
     */
    private var activeStart = original?.optLong("startsAt") ?: 0L
    private var lastPayload = ""
    /**
     * Identifies a new event across repeated submissions; input() replaces it when the payload
     * changes.
     */
    private var clientId = UUID.randomUUID().toString()

    fun error(now: Long = System.currentTimeMillis()): String? {
        val trimmedTitle = title.trim()
        // Lengths are counted after trimming: a title of 1 to 100, a description up to 2,000 and a
        // location up to 1,000.
        if (trimmedTitle.isEmpty() || trimmedTitle.count() > 100 || description.trim().count() > 2_000 || location.trim().count() > 1_000) return "text"
        if (kind == "voice" && channelId <= 0) return "channel"
        // External events need both a location and an end.
        if (kind == "external" && (location.isBlank() || !hasEnd)) return "location"
        val start = eventWallTime(startDate, startTime, zone, startOffset)
        val end = if (hasEnd) eventWallTime(endDate, endTime, zone, endOffset) else null
        start.error?.let { return it }
        end?.error?.let { return it }
        val potentialStart = if (status == "active") activeStart else start.epoch!!
        // The start must lie between 0 and 4_102_444_800_000 ms, and an end must stay within that
        // bound and come strictly after the start.
        if (potentialStart < 0 || potentialStart > 4_102_444_800_000L) return "order"
        if (end?.epoch?.let { it > 4_102_444_800_000L || it <= potentialStart } == true) return "order"
        // Only scheduled events must start in the future; with now = 1000, a start of 1000 already
        // returns "past".
        if (status == "scheduled" && potentialStart <= now) return "past"
        return null
    }

    fun values(): JSONObject {
        // No checks run here, so either epoch may be null when its wall time cannot be resolved.
        val start = if (status == "active") activeStart else eventWallTime(startDate, startTime, zone, startOffset).epoch
        val end = if (hasEnd) eventWallTime(endDate, endTime, zone, endOffset).epoch else null
        return obj(
            "title" to title.trim(),
            "description" to description.trim(),
            "kind" to kind,
            "channelId" to if (kind == "voice") channelId else null,
            "location" to if (kind == "external") location.trim() else "",
            "startsAt" to start,
            "endsAt" to end,
            "timeZone" to zone,
        )
    }

    fun input(community: Int): JSONObject {
        val value = values()
        val snapshot = value.toString()
        // Edits carry eventId and expectedRevision and return early, so lastPayload and clientId
        // only change for new events.
        original?.let { return value.put("eventId", it.id()).put("expectedRevision", revision) }
        // A new client id once the payload differs from the last one sent.
        if (lastPayload.isNotEmpty() && lastPayload != snapshot) clientId = UUID.randomUUID().toString()
        // An identical retry keeps the same clientId, while a changed title on the next call gets
        // a fresh one.
        lastPayload = snapshot
        return value.put("communityId", community).put("clientEventId", clientId)
    }

    fun adopt(current: JSONObject) {
        // Take every editable field from the server copy, then its revision and status.
        val draft = EventDraft(current)
        title = draft.title
        description = draft.description
        kind = draft.kind
        channelId = draft.channelId
        location = draft.location
        zone = draft.zone
        startDate = draft.startDate
        startTime = draft.startTime
        endDate = draft.endDate
        endTime = draft.endTime
        hasEnd = draft.hasEnd
        startOffset = draft.startOffset
        endOffset = draft.endOffset
        // Runs last so that, for an active event, the server's fixed start overrides the fields
        // copied above.
        rebase(current)
    }

    fun rebase(current: JSONObject) {
        revision = current.id("revision")
        status = current.s("status")
        // An active event's kind, channel, location, zone and start come from the server, and its
        // start strings are rebuilt from startsAt in that zone.
        if (status == "active") {
            activeStart = current.optLong("startsAt")
            kind = current.s("kind")
            channelId = current.id("channelId")
            location = current.s("location")
            zone = current.s("timeZone")
            val start = Instant.ofEpochMilli(current.optLong("startsAt")).atZone(ZoneId.of(zone))
            startDate = start.toLocalDate().format(eventDateFormat)
            startTime = start.toLocalTime().format(eventTimeFormat)
            startOffset = start.zone.rules.getValidOffsets(start.toLocalDateTime()).indexOf(start.offset)
        }
    }

    // The cover marked for removal on save.
    val removeCover: Boolean get() = cover.removed

    // A voice event takes the first channel the user may create in when none is chosen; an
    // external event needs an end.
    fun convertKind(next: String, state: CommunityEventsState) {
        if (next == kind) return
        kind = next
        if (next == "voice" && channelId <= 0) channelId = state.channels.firstOrNull { it.optBoolean("canCreate") }?.id() ?: 0
        if (next == "external") hasEnd = true
    }

    // A new draft starts in the shown community's first voice channel, for when it turns voice.
    fun prepare(m: InoriModel) {
        if (original == null && channelId <= 0) channelId = m.channels.firstOrNull { it.id("communityId") == m.community && it.s("type") == "VOICE" }?.id() ?: 0
    }

    // Moves the start to an hour from now (and the end an hour after it), for a start that has
    // passed or falls into a clock gap.
    fun restart(now: Long = System.currentTimeMillis()) {
        val fresh = EventDraft(now = now, zone = zone)
        startDate = fresh.startDate
        startTime = fresh.startTime
        startOffset = null
        if (hasEnd) {
            endDate = fresh.endDate
            endTime = fresh.endTime
            endOffset = null
        }
    }
}
