/*
 * Turns a message id into the lazy-list index to scroll to, suspending until that row exists.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

// Waits until the target message is laid out and returns its list index,
// shifted by one while a next cursor exists.
internal suspend fun chatDestinationIndex(
    model: InoriModel,
    target: Int,
    list: LazyListState
): Int {
    // snapshotFlow reruns this block when the messages, the cursor or the layout it reads change,
    // and first() resumes on the first non-null index.
    return snapshotFlow {
        val index = model.messages.indexOfFirst { it.id() == target }
        val visible = index + if (model.nextCursor != null) 1 else 0
        // Null while the message is not loaded or the layout is too short; for example, index 4
        // with a cursor gives 5, which needs at least 6 items.
        if (index < 0 || visible >= list.layoutInfo.totalItemsCount) {
            null
        } else {
            visible
        }
    }.filterNotNull().first()
}
