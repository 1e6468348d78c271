/*
 * Content-type function that returns null for every item.
 */
package chat.inorivoice.android

private object ForwardNullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?) = null
}
