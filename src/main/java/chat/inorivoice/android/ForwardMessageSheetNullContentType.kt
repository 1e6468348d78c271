/*
 * Supplies a content-type function that returns null for every item.
 */
package chat.inorivoice.android

internal object ForwardMessageSheetNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
