/*
 * A bookmark reminder time that counts as delivered only when remindedAt is present and positive.
 */
package chat.inorivoice.android

data class BookmarkReminder(val remindAt: Long, val remindedAt: Long?) {
    val delivered get() = remindedAt != null && remindedAt > 0
}
