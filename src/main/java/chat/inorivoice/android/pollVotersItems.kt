/*
 * Renders the top of a poll-voters list item from PollVotersState flags. It shows a title, a busy
 * bar while loading, a failure message, a reload button and an empty-list note. The button starts
 * pollVotersReload on the passed scope.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.pollVotersItems(
    m: InoriModel,
    state: PollVotersState,
    scope: CoroutineScope,
) {
    Text(m.t("投票人", "Voters"), style = MaterialTheme.typography.titleLarge)
    if (state.busy) BusyBar(Modifier.fillMaxWidth())
    if (state.failed) {
        // A forbidden failure gets its own message; any other failure says the current list is
        // kept.
        Text(
            if (state.forbidden) m.t("投票不可访问。", "This poll is no longer accessible.") else m.t(
                "加载失败，已保留当前名单。",
                "Could not load. Current voters are kept."
            ),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Disabled while busy, so no second load can be launched from here mid-request.
    TextButton(
        { scope.launch { pollVotersReload(state) } },
        enabled = !state.busy,
    ) {
        Text(m.t("刷新 / 重试", "Refresh / retry"))
    }
    // Needs loaded as well as an empty list, so the note stays hidden before the first load
    // finishes.
    if (state.loaded && state.users.isEmpty()) Text(m.t("暂无投票人", "No voters yet"))
}
