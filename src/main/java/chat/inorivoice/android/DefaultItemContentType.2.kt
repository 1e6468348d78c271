/*
 * The argument is ignored, and one shared instance serves every use.
 */
package chat.inorivoice.android

// Default lazy list lambda that yields no content type for any item.
private object DefaultAnyItemContentType : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
