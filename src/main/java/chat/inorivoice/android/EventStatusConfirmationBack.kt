/*
 * Shows the Back label text inside a row, passing both Chinese and English strings to m.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EventStatusConfirmationBack(m: InoriModel) {
    Text(m.t("返回", "Back"))
}
