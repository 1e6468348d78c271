/*
 * Wraps everything needed to inspect one directory entry into a no-argument function object, so it
 * can be passed wherever a () -> Unit callback is expected. Calling it hands the shared busy,
 * failure, freshness, directory and detail states to perform, together with a block that runs
 * inspectDirectoryEntry for this entry.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class InspectDirectoryAction(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val surface: MessageCollectionSurface,
    val m: InoriModel,
    val channel: Int,
    val failed: MutableState<Boolean>,
    val detailConflict: MutableState<Boolean>,
    val directoryFresh: MutableState<Boolean>,
    val failureMessage: MutableState<String>,
    val directory: MutableState<JSONObject?>,
    val detail: MutableState<JSONObject?>,
    val detailAuthorization: MutableState<String>,
    val deleteTarget: MutableState<Pair<Int, Int>?>,
    val editName: MutableState<String>,
    val ch: JSONObject,
) : (() -> Unit) {

    override fun invoke() = perform(
        scope,
        busy,
        surface,
        m,
        channel,
        failed,
        detailConflict,
        directoryFresh,
        failureMessage,
        directory,
        detail,
    ) {
        // The inspected entry is identified by ch.id(), while channel stays the surrounding
        // channel that is also given to perform.
        inspectDirectoryEntry(
            m,
            surface,
            channel,
            detailAuthorization,
            deleteTarget,
            detailConflict,
            detail,
            directory,
            editName,
            failed,
            failureMessage,
            ch.id(),
        )
    }
}
