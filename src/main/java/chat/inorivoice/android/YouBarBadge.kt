/*
 * Draws a badge with the number of notifications the model holds, or nothing when there are none;
 * three notifications show 3.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class YouBarBadge(
    private val model: InoriModel
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        if (model.notifications.isNotEmpty()) {
            Badge { Text(model.notifications.size.toString()) }
        }
    }
}
