/*
 * A (Any?) -> Nothing? function that returns null for every item passed to it.
 */
package chat.inorivoice.android

private class DefaultItemsLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
