/*
 * Content-type function that returns null for every item.
 */
package chat.inorivoice.android

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
