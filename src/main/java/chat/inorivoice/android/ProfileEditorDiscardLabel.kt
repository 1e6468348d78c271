/*
 * A composable label for the discard button that passes a Chinese text and an English text to
 * model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileEditorDiscardLabel(
    private val model: InoriModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(model.t("放弃修改", "Discard changes"))
    }
}
