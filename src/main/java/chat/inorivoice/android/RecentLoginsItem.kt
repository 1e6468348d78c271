/*
 * Shows one recent-login entry: its creation time as local date and time, then its IP address and
 * location, which stay masked as dots unless the entry's key is in the caller-held revealed set.
 * The button below passes the current visibility and both shared states to the click handler, and
 * renders its label from that visibility.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@Composable
internal fun RecentLoginsItem(items: List<JSONObject>, index: Int, m: InoriModel, surface: MessageCollectionSurface, stillCurrent: () -> Boolean, revealed: MutableState<Set<Int>>, rows: MutableState<List<JSONObject>>) {
    val item = items[index]
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A missing createdAt defaults to -1, which is outside the range below, so it shows the
        // fallback text.
        val createdAt = item.optLong("createdAt", -1L)
        // Only timestamps from the epoch up to the year 10000 are formatted.
        val createdAtText = if (createdAt in 0L until 253_402_300_800_000L) {
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
                if (m.english) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE,
            ).format(Date(createdAt))
        } else {
            m.t("时间未知", "Unknown time")
        }
        Text(createdAtText, style = MaterialTheme.typography.titleSmall)
        // Visibility is tracked per entry; revealing one leaves the others masked.
        val sensitiveVisible = revealed.value.contains(item.id())
        Text(if (sensitiveVisible) item.s("ip").ifBlank { m.t("未知", "Unknown") } else "•••")
        Text(
            if (sensitiveVisible) {
                // Blank parts are dropped, so a country and city with no region give "country ·
                // city"; if all three are blank, the fallback is shown.
                listOf(item.s("country"), item.s("region"), item.s("city"))
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                    .ifBlank { m.t("未知", "Unknown") }
            } else {
                "•••"
            }
        )
        TextButton(onClick = RevealToggle(sensitiveVisible, item, m, surface, stillCurrent, revealed, rows)) { AddressToggleLabel(sensitiveVisible, m)(this) }
    }
    // A divider follows every entry, including the last.
    HorizontalDivider()
}
