/*
 * Shows a count as text, capping values above 99: 150 shows 99+.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MentionBadgeText(count: Int) {
    Text(if (count > 99) "99+" else count.toString())
}
