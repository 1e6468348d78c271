/*
 * Fills an empty conversation list with a message. When directory actions are shown, it prompts
 * the user to start a conversation from a friend's profile. Otherwise it reports that no
 * conversations match and adds a button that clears the search query.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EmptyDirectoryMessage(
    private val showDirectoryActions: Boolean,
    private val m: InoriModel,
    private val surface: MessageCollectionSurface,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text(
            if (showDirectoryActions) m.t("从好友资料开始一段对话", "Start a conversation from a friend's profile")
            else m.t("没有匹配的对话", "No conversations found"),
            Modifier.padding(vertical = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The button writes an empty query only while surface.current() is true, so a click on a
        // stale surface changes nothing.
        if (!showDirectoryActions) TextButton(
            remember(surface, query) { { if (surface.current()) query.value = "" } }
        ) { ClearSearchLabel(m)(this) }
    }
}
