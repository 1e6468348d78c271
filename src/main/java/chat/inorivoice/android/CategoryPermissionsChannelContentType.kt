/*
 * Turns a row index into the content type that the supplied function computes for the item at that
 * index.
 */
package chat.inorivoice.android

class CategoryPermissionsChannelContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {

    override operator fun invoke(index: Int) = contentType(items[index])
}
