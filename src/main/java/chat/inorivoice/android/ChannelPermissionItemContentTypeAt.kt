/*
 * Index-based wrapper over a per-item content-type function, passing null results through.
 */
package chat.inorivoice.android

private class ChannelPermissionItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
