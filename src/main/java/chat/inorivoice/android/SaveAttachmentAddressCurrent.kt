/*
 * Captures the same five values and exposes them as a Boolean predicate that re-runs
 * SaveAttachmentButtonCurrent every time it is invoked, not once.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Triple

internal class SaveAttachmentAddressCurrent(
    private val owner: MessageCollectionSurface,
    private val m: InoriModel,
    private val origin: Triple<Int, Int, Int>,
    private val watch: State<MessageChangeJournal.AttachmentWatch?>,
    private val accessRejected: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = SaveAttachmentButtonCurrent(owner, m, origin, watch, accessRejected)
}
