/*
 * Draws the channel list's placeholder text, with wording chosen by whether the shared search
 * query is blank.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChannelListNoChannelsItem(private val model: InoriModel, private val query: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A blank query, including one of only spaces, picks the no-channels wording in both
        // languages. Any other text picks the no-match wording.
        Text(model.t(if (query.value.isBlank()) "暂无可用频道" else "没有匹配的频道", if (query.value.isBlank()) "No channels available" else "No matching channels"), modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
