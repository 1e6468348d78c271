/*
 * Maps a lazy-list index to the content type of that item by applying the supplied function.
 */
package chat.inorivoice.android

class PinnedMessagesSheetContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
