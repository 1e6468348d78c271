/*
 * Decides whether a channel's notifications are muted from a JSON map keyed "channel:N" or
 * "community:N". A channel mute is checked first, and a community mute counts only for a positive
 * community id.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal object NotificationMutePolicy {
    /**
     * The id must be positive with no leading zero, so "channel:12" passes and "channel:0" fails.
     */
    fun validKey(key: String): Boolean =
        Regex("""(?:channel|community):[1-9][0-9]*""").matches(key)

    // A null value mutes indefinitely; a number mutes until that time.
    fun active(values: JSONObject, key: String, now: Long): Boolean = when {
        !values.has(key) -> false
        values.isNull(key) -> true
        else -> (values.opt(key) as? Number)?.toLong()?.let { it > now } == true
    }

    fun muted(values: JSONObject, channel: Int, community: Int, now: Long): Boolean =
        active(values, "channel:$channel", now) ||
            (community > 0 && active(values, "community:$community", now))
}
