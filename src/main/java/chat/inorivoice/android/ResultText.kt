/*
 * Shows the string forwardResultText builds for one forward result, coloured by the kind of
 * result.
 */
package chat.inorivoice.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ResultText(private val model: InoriModel, private val result: ForwardResult?) {
    @Composable
    fun Content() {
        val text = forwardResultText(model, result)
        // Failed and removed results are shown in the error color.
        val color = if (result !is ForwardResult.Failed && result != ForwardResult.Removed) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.error
        }
        Text(text, color = color)
    }
}
