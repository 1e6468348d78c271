/*
 * Click handler that opens the conversation for a direct-message entry. It opens it only when the
 * friends content is still current and the found channel still matches the search query.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import org.json.JSONObject

internal class OpenDirectChannel(
    private val model: InoriModel,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val dm: JSONObject,
    private val surface: MessageCollectionSurface,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Looks up the live conversation whose channelId equals the entry's, not the dm object
        // itself; if none matches, nothing opens.
        val channel = model.conversations.firstOrNull { id(it, "channelId") == id(dm, "channelId") }

        if (
            friendsContentCurrent(
                surface,
                model,
            ) &&
            channel != null &&
            friendsContentMatches(
                model = model,
                query = query,
                channel = channel,
            )
        ) {
            focus.clearFocus()
            keyboard?.hide()
            model.openChannel(id(channel, "channelId"), exitReplyMode = true)
        }
    }
}
