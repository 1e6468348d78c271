/*
 * Key function that returns null for every item, whatever its value.
 */
package chat.inorivoice.android

private object ChannelPermissionItemNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
