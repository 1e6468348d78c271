/*
 * Key selector that maps every item to null, whatever its value.
 */
package chat.inorivoice.android

internal object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
