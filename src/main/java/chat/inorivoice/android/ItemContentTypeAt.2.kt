/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package chat.inorivoice.android

// LazyColumn.items 的 contentType：按下标取元素后求 contentType。
private class NullableItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : ((Int) -> Any?) {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
