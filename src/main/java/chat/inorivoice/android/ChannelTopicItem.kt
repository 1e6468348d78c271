/*
 * Renders a channel topic as a list item: a heading label above the topic text, which sits in a
 * selection container so it can be selected and copied. It is built with the model and topic, then
 * invoked with a LazyItemScope from a lazy list.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ChannelTopicItem(private val model: InoriModel, private val topic: String) {
    @Composable operator fun invoke(scope: LazyItemScope) = with(scope) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Marked as a semantic heading so accessibility services can navigate to it.
            Text(model.t("频道主题", "Channel topic"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge, modifier = Modifier.semantics { heading() })
            // ChannelTopicText renders the topic itself.
            SelectionContainer(Modifier.padding(top = 6.dp)) { ChannelTopicText(topic) }
        }
    }
}
