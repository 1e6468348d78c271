/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package chat.inorivoice.android

class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(value: Int): Any? = contentType(items[value])
}
