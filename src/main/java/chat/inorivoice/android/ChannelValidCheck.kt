/*
 * Wraps channelEditorValid and its arguments as a reusable no-argument Boolean callback.
 */
package chat.inorivoice.android

internal class ChannelValidCheck(
    private val edit: ManagementEdit,
    private val model: InoriModel,
    private val stillCurrent: () -> Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean = channelEditorValid(edit, model, stillCurrent)
}
