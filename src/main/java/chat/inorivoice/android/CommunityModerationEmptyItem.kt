/*
 * Shows the placeholder line for an empty moderation list, with wording chosen by tabState: true
 * gives the no-banned-members text, false the no-matching-members text.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.CommunityModerationEmptyItem(
    model: InoriModel,
    tabState: MutableState<Boolean>
) {
    // tabState is true while the banned members tab is selected
    Text(
        model.t(
            if (tabState.value) "暂无封禁成员" else "没有匹配成员",
            if (tabState.value) "No banned members" else "No matching members"
        )
    )
}
