/*
 * Renders one tappable member row from a JSON user object: an avatar, the name tinted by the
 * current community, an optional one-line summary of activity, custom status and roles, and a
 * trailing chevron. Display values come from InoriModel lookups keyed by the user's id.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun UserRow(m: InoriModel, u: JSONObject, onClick: () -> Unit) {
    // Activity, custom status and roles, non-blank parts joined into one secondary line
    val details = listOf(memberActivity(m, id(u)), currentCustomStatus(u),
        m.roleNames(id(u))).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
    // Because clickable comes before padding, the whole padded row, at least 56dp tall, responds
    // to taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 56.dp)
        .padding(horizontal = 14.dp, vertical = 7.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Avatar(m, u, 36)
        // weight(1f) gives the text column all width left after the 36dp avatar and the chevron,
        // so long text ellipsizes instead of pushing the chevron off the row.
        Column(Modifier.padding(start = 10.dp).weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(s(u, "name"), color = memberNameColor(m, id(u), m.community), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no details, only the name line is drawn, and CenterVertically keeps it level
            // with the avatar.
            if (details.isNotBlank()) Text(details, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The chevron has no content description.
        Icon(InoriIcons.chevronRight, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
