/*
 * Turns a per-item key function into a lookup by list index.
 */
package chat.inorivoice.android

// LazyColumn.items 的 key：按下标取元素后求 key。
private class NullableItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : ((Int) -> Any?) {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
