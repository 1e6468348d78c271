/*
 * Shows a one-line typing notice for the open channel or thread, naming at most three users whose
 * typing entry in TypingState is still live.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the "<names> typing…" line.
 */
@Composable
internal fun TypingIndicator(m: InoriModel) {
    // With no thread open the parent is 0, which matches typing keys for top-level messages.
    val names = m.typing.users(m.channel, m.thread?.id() ?: 0)
    // The box keeps its 20 dp height even when nobody is typing, so the content around it does not
    // shift.
    Box(
        Modifier.fillMaxWidth().height(20.dp).padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        if (names.isNotEmpty()) {
            // If five users are typing, three names are shown with the plural verb, because the
            // verb checks names.size rather than the label.
            val label = names.take(3).joinToString(", ") { m.name(it) }
            // A polite live region lets screen readers announce the change without interrupting.
            Text(
                m.t("$label 正在输入…", "$label ${if (names.size == 1) "is" else "are"} typing…"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
            )
        }
    }
}
