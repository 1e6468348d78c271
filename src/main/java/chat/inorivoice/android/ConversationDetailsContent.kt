/*
 * Lays out a conversation's details sheet in a column: a header with the title and a close button,
 * then a lazy list of topic, actions, member heading and members. Every child gets the same model,
 * surface, page, channel, voice and revision, and a nonzero voice hides the actions and lets the
 * revision reset the list.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun ColumnScope.ConversationDetailsContent(
    title: String,
    topic: String,
    model: InoriModel,
    page: String,
    channel: Int,
    voice: Int,
    revision: Long,
    close: () -> Unit,
    threads: () -> Unit,
    privateDiscussions: () -> Unit,
    search: () -> Unit,
    pins: () -> Unit,
    createThread: () -> Unit,
    group: JSONObject?,
    manageGroup: MutableState<Boolean>,
    users: List<JSONObject>,
    direct: Boolean,
    surface: MessageCollectionSurface,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title all the width the close button leaves, so a long title wraps
        // to two lines and then ends in an ellipsis instead of pushing the button off the row.
        Text(
            title,
            Modifier.weight(1f),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = {
            if (conversationDetailsSheetCurrent(surface, page, model, channel, voice, revision)) {
                surface.dismiss(close)
            }
        }) {
            Icon(
                Icons.Default.Close,
                contentDescription = model.t("关闭", "Close"),
            )
        }
    }
    // The list is rebuilt when the surface changes, or the revision for voice channels
    key(surface, if (voice > 0) revision else null) {
        // With fill = false the list can shrink to fit its content but never grows past the height
        // left under the header.
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            if (topic.isNotEmpty()) {
                item(key = "topic") { ChannelTopicItem(model, topic)(this) }
            }
            // Actions appear only when voice is 0. With voice 2, for example, the list goes from
            // the topic straight to the members.
            if (voice == 0) {
                item(key = "actions") {
                    ConversationActions(
                        model,
                        surface,
                        page,
                        channel,
                        voice,
                        revision,
                        search,
                        pins,
                        group,
                        manageGroup,
                        threads,
                        createThread,
                        privateDiscussions,
                    )(this)
                }
            }
            item(key = "members-heading") {
                MembersHeading(model, users)(this)
            }
            // With no users the heading still shows, followed by one empty-state row, and the
            // items call below emits nothing because its count is 0.
            if (users.isEmpty()) {
                item(key = "members-empty") {
                    voiceMembersEmptyText(voice, model)(this)
                }
            }
            // Member keys must be unique, so id must differ for each user. The "member:" prefix
            // keeps them apart from the fixed row keys.
            items(
                count = users.size,
                key = { index -> "member:${id(users[index])}" },
                contentType = { null },
            ) { index ->
                conversationUserItem(
                    users,
                    model,
                    surface,
                    page,
                    channel,
                    voice,
                    revision,
                    direct,
                    close,
                )(this, index)
            }
        }
    }
}
