/*
 * Bundles a surface, thread, model, editing value and check into a no-argument Boolean function.
 */
package chat.inorivoice.android

internal class EmojiSheetCurrent(
    private val surface: MessageCollectionSurface,
    private val thread: Int?,
    private val model: InoriModel,
    private val editing: Int?,
    private val isCurrent: () -> Boolean,
) : () -> Boolean {
    /**
     * Each call reruns current with the same captured values; no result is cached.
     */
    override fun invoke(): Boolean = current(surface, thread, model, editing, isCurrent)
}
