/*
 * Gives every index a null content type; reading the item still fails for an out-of-range index.
 */
package chat.inorivoice.android

private class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        this.items[index]
        return null
    }
}
