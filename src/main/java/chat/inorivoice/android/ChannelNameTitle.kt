/*
 * Renders a conversation's channel name as a single-line title, ellipsized when too long.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

@Composable
private fun ChannelNameTitle(result: JSONObject, m: InoriModel) {
    // An empty or whitespace-only name falls back to the m.t text.
    Text(s(result, "channelName").ifBlank {
        m.t("会话", "Conversation")
    }, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
