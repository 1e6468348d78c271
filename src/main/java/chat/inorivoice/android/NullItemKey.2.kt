/*
 * Key function that maps every list item to null, whatever the input.
 */
package chat.inorivoice.android

object VoidItemKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Nothing? = null
}
