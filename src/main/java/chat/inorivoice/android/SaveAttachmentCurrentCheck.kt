/*
 * Wraps the five values as a no-argument Boolean function that calls SaveAttachmentButtonCurrent
 * again on every invoke, so each answer reflects state at call time.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Triple

internal class SaveAttachmentCurrentCheck(
    private val owner: MessageCollectionSurface,
    private val m: InoriModel,
    private val origin: Triple<Int, Int, Int>,
    private val watch: State<MessageChangeJournal.AttachmentWatch?>,
    private val accessRejected: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = SaveAttachmentButtonCurrent(owner, m, origin, watch, accessRejected)
}
