/*
 * Packs the save's context into a no-argument predicate; each invoke defers afresh to
 * SaveAttachmentButtonCurrent, so the result is never cached from construction.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Triple

internal class SaveAttachmentCurrentPredicate(
    private val owner: MessageCollectionSurface,
    private val m: InoriModel,
    private val origin: Triple<Int, Int, Int>,
    private val watch: State<MessageChangeJournal.AttachmentWatch?>,
    private val accessRejected: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = SaveAttachmentButtonCurrent(owner, m, origin, watch, accessRejected)
}
