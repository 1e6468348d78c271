/*
 * Turns a per-item key function into a per-index one by reading items[index].
 */
package chat.inorivoice.android

class BookmarkItemKey(
        private val key: ((item: Any?) -> Any),
        private val items: List<Any?>
    ) : (Int) -> Any {
        override fun invoke(index: Int): Any =
            key(items[index])
    }
