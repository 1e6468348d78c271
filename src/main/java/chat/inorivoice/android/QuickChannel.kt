/*
 * Describes a channel or server entry; key keeps the two id spaces apart.
 */
package chat.inorivoice.android

data class QuickChannel(val id: Int, val communityId: Int, val title: String, val group: String, val direct: Boolean, val voice: Boolean = false, val server: Boolean = false) {
    val key get() = if (server) "server:$id" else "channel:$id"
}
