/*
 * Identifies a forward destination; key joins channel id and parentMessageId.
 */
package chat.inorivoice.android

internal data class ForwardTarget(
    val channelId: Int,
    val parentMessageId: Int = 0,
    val name: String
) {
    val key get() = "$channelId:$parentMessageId"
}
