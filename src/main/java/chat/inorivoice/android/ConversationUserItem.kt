/*
 * Builds the per-index row content for the conversation user list. The item at index is cast to a
 * JSONObject, so any other item type throws. It is shown with UserRow, and its click action is a
 * UserClickAction.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

fun conversationUserItem(
    items: List<*>,
    model: InoriModel,
    surface: MessageCollectionSurface,
    page: String,
    channel: Int,
    voice: Int,
    revision: Long,
    direct: Boolean,
    close: () -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val user = items[index] as JSONObject
    val onClick = remember(surface, page, model, channel, voice, revision, direct, user, close) {
        // Keyed on every captured value, so a new action is built only when one of them changes,
        // for example after revision moves on.
        UserClickAction(
            direct,
            surface,
            model,
            user,
            page,
            channel,
            voice,
            revision,
            close,
        )
    }
    UserRow(
        model,
        user,
        onClick,
    )
}
