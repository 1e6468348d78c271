/*
 * A composable row label that shows "Open" text, picked by m.t from its Chinese and English forms.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class OpenLabel(
    val m: InoriModel,
) {
    @Composable
    fun RowScope.Content() {
        Text(m.t("打开", "Open"))
    }
}
