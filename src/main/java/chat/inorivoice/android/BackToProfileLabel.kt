/*
 * Shows the row label for returning to the profile, giving model.t both Chinese and English texts.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class BackToProfileLabel(private val model: InoriModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(model.t("返回个人资料", "Back to profile"))
    }
}
