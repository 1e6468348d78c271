/*
 * Content-type function that ignores its item and always returns null.
 */
package chat.inorivoice.android

private class NoContentTypeFunction : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Nothing? = null
}
