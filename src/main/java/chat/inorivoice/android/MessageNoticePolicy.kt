/*
 * Decides whether a message JSON should raise a notice for the user ownId, based on the notice
 * mode, mute and direct flags and the message's mention and reply data; includes delegates the
 * mention test to mentionsUser.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal object MessageNoticePolicy {
    fun mentionsUser(
        message: JSONObject,
        ownId: Int,
        suppressRoles: Boolean = false,
        suppressEveryone: Boolean = false
    ): Boolean {
        if (ownId <= 0) return false
        // A mentionSources value from 1 to 7 is read as bit flags: bit 1 always counts, bit 2 is
        // dropped by suppressRoles and bit 4 by suppressEveryone, so 6 with only suppressRoles set
        // still returns true through bit 4.
        val source = message.optJSONObject("mentionSources")?.optInt(ownId.toString())?.takeIf { it in 1..7 }
        if (source != null) {
            return source and 1 != 0 ||
                (!suppressRoles && source and 2 != 0) ||
                (!suppressEveryone && source and 4 != 0)
        }
        // Without a usable mentionSources entry, only an exact id match in mentionedUserIds
        // counts, so role and everyone suppression have no effect here.
        val ids = message.optJSONArray("mentionedUserIds") ?: return false
        var mentioned = false
        for (index in 0 until ids.length()) {
            if (ids.optInt(index) == ownId) {
                mentioned = true
                break
            }
        }
        return mentioned
    }

    fun includes(
        mode: String,
        message: JSONObject,
        ownId: Int,
        direct: Boolean,
        muted: Boolean = false,
        suppressRoles: Boolean = false,
        suppressEveryone: Boolean = false
    ): Boolean {
        // The checks run in order: own messages and mode "none" never notify, muting limits
        // notices to mentions, any mode other than "mentions" or a direct chat notifies, and
        // otherwise a mention or a reply to the user's own message is needed.
        if (ownId <= 0 || message.id("userId") == ownId || mode == "none") return false
        if (muted) return mentionsUser(message, ownId, suppressRoles, suppressEveryone)
        if (mode != "mentions" || direct) return true
        return mentionsUser(message, ownId, suppressRoles, suppressEveryone) ||
            message.optJSONObject("replyTo")?.id("userId") == ownId
    }
}
