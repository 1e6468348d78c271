/*
 * Returns row content for a later button, with its label text chosen through the model.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun UpdatePromptLaterLabel(model: InoriModel): @Composable RowScope.() -> Unit = {
    Text(model.t("稍后", "Later"))
}
