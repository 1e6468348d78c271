/*
 * Shows the empty-list text, using the notifications wording when state.view is "notifications"
 * and the visible-events wording otherwise.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EmptyEventsMessage(private val state: CommunityEventsState, private val model: InoriModel) {
    @Composable
    fun LazyItemScope.Content() {
        Text(if (state.view == "notifications") model.t("暂无活动通知", "No event notifications") else model.t("暂无可见活动", "No visible events"))
    }
}
