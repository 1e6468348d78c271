/*
 * A composable label for the keep-editing button that passes a Chinese text and an English text to
 * model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileEditorKeepEditingLabel(
    private val model: InoriModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(model.t("继续编辑", "Keep editing"))
    }
}
