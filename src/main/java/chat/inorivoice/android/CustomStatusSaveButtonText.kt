/*
 * Supplies the Save label shown inside a row-scoped button, passing Chinese and English strings to
 * model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CustomStatusSaveButtonText(
    private val model: InoriModel,
) {
    @Composable
    operator fun RowScope.invoke() {
            Text(model.t("保存", "Save"))
    }
}
