/*
 * Shows target.name on at most two lines. Longer names are cut off with an ellipsis rather than
 * making the item taller.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class TargetNameText(private val target: ForwardTarget) {
    @Composable
    fun Content() {
        Text(target.name, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}
