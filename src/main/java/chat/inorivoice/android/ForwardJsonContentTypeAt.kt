/*
 * Looks up an item by index and returns its computed content type.
 */
package chat.inorivoice.android

private class ForwardJsonContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
