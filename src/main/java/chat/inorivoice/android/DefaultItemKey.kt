/*
 * As an object, one shared instance serves every use without new allocations.
 */
package chat.inorivoice.android

// Default lazy list lambda that yields no value for any item.
private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
