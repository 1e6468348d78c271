/*
 * Grid content-type lambda that gives every item no content type.
 */
package chat.inorivoice.android

// Default content type for grid items: none
object VoidContentType : (Any?) -> Void? {
    override operator fun invoke(item: Any?): Void? = null
}
