/*
 * Holds current, model, origin and watch, and reruns searchAttachmentPreviewAvailable with them
 * whenever the no-argument function is called.
 */
package chat.inorivoice.android

import androidx.compose.runtime.State

import kotlin.Triple

internal class SearchAttachmentPreviewRetryRenewed(
    private val current: () -> Boolean,
    private val model: InoriModel,
    private val origin: Triple<Int, Int, Int>,
    private val watch: State<MessageChangeJournal.AttachmentWatch>
) : () -> Boolean {
    override fun invoke() = searchAttachmentPreviewAvailable(current, model, origin, watch)
}
