/*
 * Titles the interested-members list and notes when the list is empty.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.InterestedMembersHeader(m: InoriModel, state: CommunityEventsState) {
  Text(
      m.t("关注活动的人", "Interested members"),
      style = MaterialTheme.typography.titleMedium,
  )
  // Checked only when not busy, so a roster still loading shows no empty message.
  if (!state.busy && state.roster.isEmpty()) {
    Text(m.t("暂无关注成员", "No interested members"))
  }
}
