/*
 * Shows the "Clear search" text inside a button row, passing Chinese and English strings to m.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ClearSearchLabel(private val m: InoriModel) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) { Text(m.t("清除搜索", "Clear search")) }
}
