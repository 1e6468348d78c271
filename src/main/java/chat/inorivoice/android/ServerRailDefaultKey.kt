/*
 * Key function that ignores the item and always returns null.
 */
package chat.inorivoice.android

internal object ServerRailDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? { return null }
}
