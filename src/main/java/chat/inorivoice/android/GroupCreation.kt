/*
 * Creates a group through the dms.createGroup mutation, records its channel id, refreshes social
 * data, then dismisses the surface and opens the channel. The recorded id lets a retry skip
 * creation, and current() is rechecked after each suspension.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

// `current` reports whether the conversation content that started this creation is still the one on screen.
internal suspend fun groupCreation(
    model: InoriModel,
    creation: JSONObject,
    surface: MessageCollectionSurface,
    close: () -> Unit,
    current: () -> Boolean,
    createdChannel: MutableIntState,
    loadError: MutableState<String>,
    working: MutableState<Boolean>,
) {
    try {
        if (!current()) return
        // A nonzero id from an earlier attempt means the group already exists, so only the
        // reopening is retried.
        if (createdChannel.intValue == 0) {
            jo(model.rpc.mutate("dms.createGroup", creation)).also {
                if (!current()) return
                // An id of zero or less throws, which lands in the unconfirmed-creation message
                // below.
                if (it.id("channelId") <= 0) throw IllegalStateException("Missing created group")
                createdChannel.intValue = it.id("channelId")
            }
        }
        model.refreshSocial()
        if (!current()) return
        val openedChannel = createdChannel.intValue
        surface.dismiss(close)
        model.openConversation(openedChannel)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not reported as a creation failure.
        throw error
    } catch (exception: Exception) {
        if (current()) {
            loadError.value = model.t(
                if (createdChannel.intValue > 0) "群组已创建，请重试打开。" else "未能确认新群聊是否已创建。请先查看私信列表。",
                if (createdChannel.intValue > 0) "Group was created. Retry to open it." else "Group creation wasn't confirmed. Check your direct message list first.",
            )
            model.error = loadError.value
        }
    } finally {
        if (current()) working.value = false
    }
}
