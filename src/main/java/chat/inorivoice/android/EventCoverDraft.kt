/*
 * Helpers for event covers and for comparing event bodies.
 */
package chat.inorivoice.android

import org.json.JSONObject

fun eventCoversSupported(m: InoriModel): Boolean = scheduledEventsSupported(m) && m.bootstrap.optJSONObject("features")?.optBoolean("eventCovers") == true

/**
 * Missing keys and JSON null both become Kotlin null, so two events match when these eight fields
 * match.
 */
fun eventBodySignature(event: JSONObject): List<Any?> = listOf("title", "description", "kind", "channelId", "location", "startsAt", "endsAt", "timeZone").map { key -> event.opt(key).takeUnless { it == JSONObject.NULL } }
