/*
 * Turns a row index into the key that the supplied function computes for the item at that index.
 */
package chat.inorivoice.android

class CategoryPermissionsChannelKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {

    override operator fun invoke(index: Int) = key(items[index])
}
