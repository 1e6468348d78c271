/*
 * Lazy list item that explains what leaving a discussion means. It picks one of two messages from
 * the retainsAccessAfterLeave flag in the given JSON.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class LeaveWarning(
  private val value: JSONObject,
  private val m: InoriModel,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
      Text(
          if (value.optBoolean("retainsAccessAfterLeave")) {
              m.t(
                  "退出仅移除你的讨论成员身份；管理权限仍允许你查看此讨论。",
                  "Leaving removes your discussion membership. Your management permissions still allow access.",
              )
          } else {
              m.t(
                  "退出后，你需要重新受邀才能查看此讨论。",
                  "After leaving, you need another invitation to view this discussion.",
              )
          },
          style = MaterialTheme.typography.bodySmall,
      )
  }
}
