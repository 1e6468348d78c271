/*
 * Text button for a lazy list item that runs the close callback when tapped, showing
 * CloseSearchLabel.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.CloseSearchButton(
    close: () -> Unit,
    m: InoriModel,
) {
    TextButton(onClick = close) { CloseSearchLabel(m) }
}
