/*
 * Turns a per-item content-type function into an index lookup whose result may be null.
 */
package chat.inorivoice.android

private class ChatPageItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
