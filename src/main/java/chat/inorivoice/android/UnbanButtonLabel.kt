/*
 * Row-scoped text label for the unban button, passing Chinese and English wording to model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UnbanButtonLabel(
    model: InoriModel
) {
    Text(
        model.t(
            "解除本服务器封禁",
            "Unban from this server"
        )
    )
}
