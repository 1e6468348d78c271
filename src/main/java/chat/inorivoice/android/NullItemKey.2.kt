/*
 * Key function that maps every list item to null, whatever the input.
 */
package chat.inorivoice.android

object NullItemKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Nothing? = null
}
