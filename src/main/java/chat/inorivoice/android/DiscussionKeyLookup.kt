/*
 * Turns a key selector into a lookup by index over items.
 */
package chat.inorivoice.android

internal class DiscussionKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
