/*
 * Decides whether a message can be grouped under the previous one. Both must share the pluginId,
 * the channel and the parent message. Non-plugin messages also need the same positive userId. The
 * current message must not be a reply or carry a forum title. It must follow within five minutes
 * and fall on the same local day.
 */
package chat.inorivoice.android

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

fun canGroupMessages(
    previous: JSONObject?,
    current: JSONObject,
    zone: ZoneId = ZoneId.systemDefault(),
): Boolean {
    val earlier = previous ?: return false
    if (current.s("pluginId").ifBlank { "" } != earlier.s("pluginId").ifBlank { "" }) return false
    if (current.s("pluginId").isBlank() && earlier.s("pluginId").isNotBlank()) return false
    if (current.s("pluginId").isBlank() &&
        (current.id("userId") <= 0 || earlier.id("userId") != current.id("userId"))
    ) return false
    if (earlier.id("channelId") != current.id("channelId")) return false
    if (earlier.id("parentMessageId") != current.id("parentMessageId")) return false
    if (current.optJSONObject("replyTo") != null ||
        current.optInt("replyToMessageId") > 0 ||
        current.optInt("replyToId") > 0 ||
        current.s("forumTitle").isNotBlank()
    ) return false
    val before = earlier.optLong("createdAt")
    val now = current.optLong("createdAt")
    // The limit is 300000ms, so a gap of exactly 300000ms breaks the group, as does a missing,
    // zero or out-of-order timestamp.
    if (before <= 0L || now <= 0L || now < before || now - before >= 5L * 60L * 1_000L) return false
    return Instant.ofEpochMilli(before).atZone(zone).toLocalDate() ==
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
}
