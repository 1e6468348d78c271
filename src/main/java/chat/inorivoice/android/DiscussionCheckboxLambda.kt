/*
 * Selector that returns null for every item, regardless of its value.
 */
package chat.inorivoice.android

internal object DiscussionCheckboxLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
