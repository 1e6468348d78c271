/*
 * Looks up an item by index and returns its key.
 */
package chat.inorivoice.android

private class ForwardJsonKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
