/*
 * Index-based adapter for content types: reads items[index] and passes it to contentType, which
 * may return null.
 */
package chat.inorivoice.android

class BookmarkItemContentType(
        private val contentType: ((item: Any?) -> Any?),
        private val items: List<Any?>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? =
            contentType(items[index])
    }
