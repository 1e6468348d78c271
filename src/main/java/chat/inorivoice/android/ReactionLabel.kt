/*
 * Shows an emoji as large, padded text, and ReactionDescription supplies its accessibility
 * description.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReactionLabel(emoji: String, model: InoriModel) {
    // Keyed on model and emoji, so recomposition reuses the same semantics object and builds a new
    // one only when either changes.
    val description = remember(model, emoji) { ReactionDescription(model, emoji) }
    Text(
        emoji,
        Modifier
            .padding(12.dp)
            .semantics(properties = description),
        fontSize = 24.sp
    )
}
