/*
 * The bar above a text channel's messages that opens the channel's thread directory; from the
 * directory a standalone thread can be created through StandaloneThreadForm.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ChannelThreadsBar(m: InoriModel) {
    val channel = m.channel
    // browsing and creating are remembered with the channel as key, so switching channels resets
    // both to false and closes any open directory sheet or creation form.
    var browsing by remember(channel) { mutableStateOf(false) }
    var creating by remember(channel) { mutableStateOf(false) }
    // The bar is shown only at channel level, with no thread open, when the thread directory is
    // supported, the current channel's type is TEXT and the conversation is not a direct message.
    if (m.thread == null && m.threadDirectorySupported && m.currentChannel()?.s("type") == "TEXT" && !m.isDirectMessage()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            TextButton({ browsing = true }) { with(ThreadsLabel(m)) { Content() } }
        }
    }
    // The sheet's create callback turns browsing off and creating on in one step, so the directory
    // sheet gives way to the form and the two are never shown together.
    if (browsing) ThreadDirectorySheet(m, channel, false, create = { browsing = false; creating = true }) { browsing = false }
    if (creating) StandaloneThreadForm(m) { creating = false }
}
