/*
 * Shows the event's interested count after a label, where a missing count displays as 0.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun RowScope.EventInterestedCount(m: InoriModel, event: JSONObject) {
  Text(m.t("关注人数", "Interested members") + " · " + event.optInt("interestedCount"))
}
