/*
 * Key function that ignores its argument and always returns null.
 */
package chat.inorivoice.android

object NullItemKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
