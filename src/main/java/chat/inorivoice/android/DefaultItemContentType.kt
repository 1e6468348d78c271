/*
 * Gives every item a null content type, whatever its value.
 */
package chat.inorivoice.android

private object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
