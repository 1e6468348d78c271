/*
 * Lazy list header that shows the member count against a fixed cap of 50. For example, 12 ids show
 * as 12/50.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MembersHeader(
  private val m: InoriModel,
  private val members: List<Int>,
  private val manage: Boolean,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
      Text("${m.t("成员", "Members")} ${members.size}/50")
      // The limit notice shows only when managing and at 50 or more ids; at 49 it stays hidden.
      if (manage && members.size >= 50) {
          Text(
              m.t(
                  "已达到成员上限，请先移除成员后再添加。",
                  "Member limit reached. Remove a member before adding another.",
              ),
              style = MaterialTheme.typography.bodySmall,
          )
      }
  }
}
