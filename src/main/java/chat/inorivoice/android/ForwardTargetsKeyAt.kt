/*
 * Maps a list index to the key of the item at that position.
 */
package chat.inorivoice.android

private class ForwardTargetsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
