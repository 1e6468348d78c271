/*
 * The open conversation's details sheet: its name and topic, the search, pins, threads and group
 * actions, and its members (a community channel's members, a conversation's members, or the
 * people in a voice channel). The sheet acts only while page, channel, voice and revision match.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** True while the sheet's surface is current and the model still shows what the sheet was opened for. */
internal fun conversationDetailsSheetCurrent(
    surface: MessageCollectionSurface, page: String, model: InoriModel, channel: Int, voice: Int, revision: Long,
): Boolean = surface.current() && model.page == page && model.channel == channel && (voice == 0 || revision == model.voiceSelectionRevision)

@Composable
fun ConversationDetailsSheet(
    m: InoriModel,
    search: () -> Unit = {},
    pins: () -> Unit = {},
    threads: () -> Unit = {},
    privateDiscussions: () -> Unit = {},
    createThread: () -> Unit = {},
    close: () -> Unit,
) {
    val page = m.page
    val channel = m.channel
    val row = m.currentChannel()
    val direct = m.isDirectMessage(channel)
    val voice = if (page == "voice") m.voiceChannel else 0
    val revision = m.voiceSelectionRevision
    val surface = rememberMessageCollectionSurface(m, "details:$page:$channel")
    val manageGroup = remember(surface) { mutableStateOf(false) }
    val group = m.groupConversation()
    val title = when {
        group != null -> group.s("name")
        direct -> m.name(row?.id("userId") ?: 0)
        else -> "#" + (row?.s("name") ?: "")
    }
    val users = if (direct || group != null) m.conversationMembers()
        else m.members().filter { member -> m.canViewMessageChannel(channel) && member.id() > 0 }
    FixedSurfaceDialog({ surface.dismiss(close) }) {
        ConversationDetailsContent(
            title, row?.s("topic").orEmpty(), m, page, channel, voice, revision, close, threads, privateDiscussions, search, pins, createThread,
            group, manageGroup, users, direct, surface,
        )
    }
}
