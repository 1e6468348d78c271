/*
 * Draws the product name "Inori" as the wordmark of the launch and sign-in screens, in the
 * theme's headlineMedium style made bold and in the primary color. The name is the same in every
 * language, so it does not go through model.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun BrandWordmark() {
    Text(
        "Inori",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineMedium,
    )
}
