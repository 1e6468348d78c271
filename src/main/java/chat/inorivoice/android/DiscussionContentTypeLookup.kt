/*
 * Turns a content-type selector into a lookup by index over items.
 */
package chat.inorivoice.android

internal class DiscussionContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
