/*
 * Wraps a surface's current() check as a no-argument Boolean function.
 */
package chat.inorivoice.android

private class MessageCollectionCurrentRef(
    private val receiver: MessageCollectionSurface,
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.current()
}
