/*
 * Identifies a remote-control source by user, producer and ticket.
 */
package chat.inorivoice.android

data class RemoteControlSource(val userId: Int, val producerId: String, val ticket: Long)
