/*
 * Renders the fixed text of the button that submits a password prompt, given in two languages.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ContinueButtonLabel(private val model: InoriModel) {
    @Composable
    fun RowScope.Content() {
        Text(model.t("继续", "Continue"))
    }
}
