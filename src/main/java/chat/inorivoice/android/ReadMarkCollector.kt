/*
 * Collects boolean signals and, on true, marks the room read if it still has unread messages after
 * a short wait.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ReadMarkCollector(
    private val model: InoriModel,
    private val room: Int,
    private val list: LazyListState
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value || model.unreadCount(room) <= 0) return
        delay(600)
        // This is checked again after the 600 ms pause: the list must be at its end and the user
        // still on this room's chat page.
        if (!list.canScrollForward && model.channel == room && model.page == "chat") {
            model.run(model.t("标记频道为已读", "Mark channel as read")) { model.markChannelRead(room) }
        }
    }
}
