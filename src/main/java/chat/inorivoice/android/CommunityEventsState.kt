/*
 * Gates scheduled-event features on a bootstrap feature flag and on community membership, and
 * turns a wall-clock date, time and zone into epoch milliseconds. Daylight-saving gaps and
 * overlaps are reported rather than resolved silently.
 */
package chat.inorivoice.android

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * STRICT resolving with uuuu rejects impossible dates such as 2023-02-30 instead of adjusting
 * them.
 */
internal val eventDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)
internal val eventTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withResolverStyle(ResolverStyle.STRICT)

internal fun scheduledEventsSupported(m: InoriModel): Boolean =
    m.bootstrap.optJSONObject("features")?.optBoolean("scheduledEvents") == true
internal fun eventsAccessible(m: InoriModel, communityId: Int = m.community): Boolean =
    scheduledEventsSupported(m) && m.loggedIn && m.communities.any { id(it) == communityId && it.optBoolean("isMember", true) }
internal fun eventPermissionVisible(m: InoriModel, key: String): Boolean =
    key !in setOf("CREATE_EVENTS", "MANAGE_EVENTS") || scheduledEventsSupported(m)

internal fun eventWallTime(date: String, time: String, zone: String, choice: Int? = null): EventWallTime {
    return try {
        val requested = LocalDateTime.of(LocalDate.parse(date, eventDateFormat), LocalTime.parse(time, eventTimeFormat))
        require(zone in ZoneId.getAvailableZoneIds() || zone == "UTC")
        val offsets = ZoneId.of(zone).rules.getValidOffsets(requested)
        // A spring-forward gap has no valid offset, so no instant is returned.
        if (offsets.isEmpty()) return EventWallTime(null, offsets, "gap")
        // An overlap needs a valid choice index, otherwise it is returned for the caller to
        // resolve; with a single offset, choice is ignored.
        val offset = if (offsets.size > 1 && (choice == null || choice !in offsets.indices)) return EventWallTime(null, offsets, "overlap") else offsets[choice?.takeIf { it in offsets.indices } ?: 0]
        EventWallTime(requested.toInstant(offset).toEpochMilli(), offsets)
    } catch (e: Exception) {
        EventWallTime(null, emptyList(), "invalid")
    }
}
