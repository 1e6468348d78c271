/*
 * Progress callback taking bytes done and an optional total size; it copies them into Compose
 * state only while the save is still current, doing all work on the main thread.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Triple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveAttachmentReport(
    private val owner: MessageCollectionSurface,
    private val m: InoriModel,
    private val origin: Triple<Int, Int, Int>,
    private val watch: State<MessageChangeJournal.AttachmentWatch?>,
    private val accessRejected: MutableState<Boolean>,
    private val bytes: MutableLongState,
    private val total: MutableState<Long?>,
) : suspend (Long, Long?) -> Unit {
    override suspend operator fun invoke(done: Long, size: Long?) {
    withContext(Dispatchers.Main.immediate) {
        // Stale reports are dropped and leave both states unchanged; otherwise done=4096,
        // size=null sets bytes to 4096 and total to null.
        if (!SaveAttachmentButtonCurrent(owner, m, origin, watch, accessRejected)) return@withContext
        bytes.longValue = done
        total.value = size
    }
    }
}
