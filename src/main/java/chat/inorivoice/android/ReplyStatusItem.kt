/*
 * Shows one status line for a reply list. It shows the channel welcome when there is no thread, a
 * loading text while the channel loads, and an empty-replies text once loading ends without error.
 * model.t picks between the zh and en strings.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ReplyStatusItem(model: InoriModel) {
    // Branch order matters: a null thread wins even while loading. A finished load with a
    // non-empty error matches no branch and draws nothing.
    when {
        model.thread == null -> ChannelWelcome(model)
        model.channelLoading -> Text(
            text = model.t(zh = "\u6b63\u5728\u52a0\u8f7d\u56de\u590d\u2026", en = "Loading replies…"),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        model.channelLoadError.isEmpty() -> Text(
            text = model.t(zh = "\u8fd8\u6ca1\u6709\u56de\u590d", en = "No replies yet"),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The open channel's name and topic, shown where its replies would otherwise start. */
@Composable
private fun ChannelWelcome(model: InoriModel) {
    val channel = model.currentChannel() ?: return
    Text(
        listOf("#" + channel.s("name"), channel.s("topic")).filter { it.length > 1 }.joinToString(" · "),
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
