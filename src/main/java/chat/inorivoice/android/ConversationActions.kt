/*
 * Builds the action rows of a conversation details list. Search always appears; pins, group
 * management, threads, thread creation and private discussions depend on the page, the group,
 * model flags and which callbacks are non-null. Every click first rechecks
 * isConversationDetailsCurrent against the captured surface, page, model, channel, voice and
 * revision, and does nothing if that check fails. Most clicks then pass their callback to
 * surface.dismiss, while group management sets manageGroupState to true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class ConversationActions(
    private val model: InoriModel, private val surface: MessageCollectionSurface, private val page: String,
    private val channel: Int, private val voice: Int, private val revision: Long,
    private val onSearch: () -> Unit, private val onPins: () -> Unit,
    private val group: JSONObject?, private val manageGroupState: MutableState<Boolean>, private val onThreads: () -> Unit,
    private val onCreateThread: (() -> Unit)?, private val onPrivateDiscussions: (() -> Unit)?
) {
    @Composable operator fun invoke(scope: LazyItemScope) = with(scope) {
        // remember is keyed on every captured value, so the lambda is rebuilt only when one of
        // them changes.
        val search = remember(surface, page, model, channel, voice, revision, onSearch) { { if (conversationDetailsSheetCurrent(surface, page, model, channel, voice, revision)) surface.dismiss(onSearch) } }
        ActionRow(InoriIcons.search, model.t("搜索消息", "Search messages"), action = search)
        // Shown only when page is exactly "chat".
        if (page == "chat") { val pins = remember(surface, page, model, channel, voice, revision, onPins) { { if (conversationDetailsSheetCurrent(surface, page, model, channel, voice, revision)) surface.dismiss(onPins) } }; ActionRow(InoriIcons.pushPin, model.t("置顶消息", "Pinned messages"), action = pins) }
        group?.let { val manage = remember(surface, page, model, channel, voice, revision, manageGroupState) { { if (conversationDetailsSheetCurrent(surface, page, model, channel, voice, revision)) manageGroupState.value = true } }; ActionRow(InoriIcons.group, model.t("管理群组", "Manage group"), action = manage) }
        // Also requires model.threadDirectorySupported.
        if (page == "chat" && model.threadDirectorySupported) { val threads = remember(surface, page, model, channel, voice, revision, onThreads) { { if (conversationDetailsSheetCurrent(surface, page, model, channel, voice, revision)) surface.dismiss(onThreads) } }; ActionRow(InoriIcons.forum, model.t("讨论串列表", "Browse threads"), action = threads) }
        // canCreateStandaloneThread is tested when composing and again inside the click. If it
        // turns false between showing the row and the tap, the callback is not passed on.
        onCreateThread?.takeIf { model.canCreateStandaloneThread() }?.let { create -> val createThread = remember(surface, page, model, channel, voice, revision, create) { { if (conversationDetailsSheetCurrent(surface, page, model, channel, voice, revision) && model.canCreateStandaloneThread()) surface.dismiss(create) } }; ActionRow(InoriIcons.add, model.t("创建讨论串", "Create thread"), action = createThread) }
        // The same double check is made with privateDiscussionsAvailable, and the row also needs
        // the chat page at composition.
        onPrivateDiscussions?.takeIf { page == "chat" && privateDiscussionsAvailable(model) }?.let { discussions -> val open = remember(surface, page, model, channel, voice, revision, discussions) { { if (conversationDetailsSheetCurrent(surface, page, model, channel, voice, revision) && privateDiscussionsAvailable(model)) surface.dismiss(discussions) } }; ActionRow(InoriIcons.forum, model.t("私密讨论串", "Private discussions"), action = open) }
    }
}
