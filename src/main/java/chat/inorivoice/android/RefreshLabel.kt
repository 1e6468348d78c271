/*
 * Shows the refresh/retry label in a row, with its Chinese and English texts handed to model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RefreshLabel(private val model: InoriModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(model.t("刷新 / 重试", "Refresh / retry"))
    }
}
