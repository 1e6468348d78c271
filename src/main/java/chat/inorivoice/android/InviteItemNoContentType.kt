/*
 * Content-type function for lazy list items that gives null for every item.
 */
package chat.inorivoice.android

@Suppress("UNUSED_PARAMETER")
internal class InviteItemNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
