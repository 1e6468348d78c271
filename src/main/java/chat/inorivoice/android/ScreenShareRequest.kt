/*
 * A request to share the screen, made when the system prompt opens: the voice ticket of the call
 * it was made in, the voice channel and the user. A start for a request whose ticket is no longer
 * current is dropped.
 */
package chat.inorivoice.android

data class ScreenShareRequest(val voiceTicket: Long, val channelId: Int, val userId: Int)
