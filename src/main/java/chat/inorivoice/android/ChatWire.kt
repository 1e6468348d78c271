/*
 * Compact identities the message video frame keys its state on: an attachment as its message
 * (message id in high, channel id in low), its file id (index) and its declared size in bytes.
 */
package chat.inorivoice.android

object ChatWire {
    data class MessageIdValue(val high: Int, val low: Int)
    data class Attachment(val messageIdValue: MessageIdValue, val index: Int, val sizeBytes: Long)
}
