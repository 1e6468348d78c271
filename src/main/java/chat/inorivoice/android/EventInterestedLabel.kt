/*
 * Picks the toggle's label from the event's interested flag, where a missing flag reads as false.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun RowScope.EventInterestedLabel(event: JSONObject, m: InoriModel) {
  Text(if (event.optBoolean("interested")) m.t("取消关注", "Not interested") else m.t("关注活动", "Interested"))
}
