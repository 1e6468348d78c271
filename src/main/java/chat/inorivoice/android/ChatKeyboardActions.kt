/*
 * Starts editing the user's newest message with non-blank content, but only when nothing is typed,
 * attached, replied to, edited, sent or restricted; otherwise returns false.
 */
package chat.inorivoice.android

fun editLastOwnMessage(m: InoriModel): Boolean {
    if (
        m.composer.length > 0 ||
        m.editing != null ||
        m.reply != null ||
        m.sending ||
        m.messagesDetached ||
        !m.attachments[m.channel].orEmpty().isEmpty() ||
        m.postingRestriction() != null
    ) return false
    val message = m.messages.lastOrNull { it.id("userId") == m.ownId } ?: return false
    if (message.s("content").isBlank()) return false
    return m.beginMessageEdit(message)
}
