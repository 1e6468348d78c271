/*
 * Holds the save's owner, model, origin, watch and rejection flag and answers each invoke by
 * calling SaveAttachmentButtonCurrent with them at that moment.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Triple

internal class SaveAttachmentRenewedCurrent(
    private val owner: MessageCollectionSurface,
    private val m: InoriModel,
    private val origin: Triple<Int, Int, Int>,
    private val watch: State<MessageChangeJournal.AttachmentWatch?>,
    private val accessRejected: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = SaveAttachmentButtonCurrent(owner, m, origin, watch, accessRejected)
}
