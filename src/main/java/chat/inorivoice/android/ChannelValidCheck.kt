/*
 * Wraps channelEditorValid and its arguments as a reusable no-argument Boolean callback, and
 * defines channelEditorValid.
 */
package chat.inorivoice.android

internal class ChannelValidCheck(
    private val edit: ManagementEdit,
    private val model: InoriModel,
    private val stillCurrent: () -> Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean = channelEditorValid(edit, model, stillCurrent)
}

/** The channel editor may act while its edit and caller are current and the viewer manages channels. */
internal fun channelEditorValid(edit: ManagementEdit, model: InoriModel, stillCurrent: () -> Boolean): Boolean =
    edit.current() && stillCurrent() && model.can("MANAGE_CHANNELS")
