/*
 * Identifies a linked message by its channel id and message id.
 */
package chat.inorivoice.android

data class MessageLinkTarget(val channelId: Int, val messageId: Int)
