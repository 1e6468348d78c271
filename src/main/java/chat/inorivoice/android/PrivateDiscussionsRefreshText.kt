/*
 * Renders the refresh label via model.t, with a RowScope receiver so it fits button content.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.privateDiscussionsRefreshText(model: InoriModel) {
    Text(model.t("刷新", "Refresh"))
}
