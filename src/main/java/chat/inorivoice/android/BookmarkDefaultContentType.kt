/*
 * Lazy-list content-type function that returns null for every index.
 */
package chat.inorivoice.android

object BookmarkDefaultContentType : (Any?) -> Nothing? {
        override fun invoke(index: Any?): Nothing? = null
    }
