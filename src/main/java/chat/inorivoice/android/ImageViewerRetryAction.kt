/*
 * Packs every input of an image viewer retry into a no-argument function object, so a retry
 * control can hold one callback. The mutable states for attempt count, failure, loading, displayed
 * URL and renewal are shared with imageViewerRetry.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class ImageViewerRetryAction(
    private val surface: MessageCollectionSurface,
    private val url: String,
    private val attachment: Triple<Int, Int, Int>,
    private val scope: CoroutineScope,
    private val suppliedUrl: State<String>,
    private val renewing: MutableState<Boolean>,
    private val m: InoriModel,
    private val sourceWatch: State<MessageChangeJournal.AttachmentWatch?>,
    private val close: () -> Unit,
    private val attempt: MutableIntState,
    private val failed: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val displayedUrl: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the state holders themselves rather than their values, so imageViewerRetry sees
     * whatever they hold when the retry runs.
     */
    override fun invoke() = imageViewerRetry(surface, url, attachment, scope, suppliedUrl, renewing, m, sourceWatch, close, attempt, failed, loading, displayedUrl)
}
