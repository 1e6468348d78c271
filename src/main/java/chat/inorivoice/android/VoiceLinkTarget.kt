/*
 * Parsed target of a voice link: an optional channel id or invite.
 */
package chat.inorivoice.android

data class VoiceLinkTarget(val channelId: Long? = null, val invite: String? = null)
