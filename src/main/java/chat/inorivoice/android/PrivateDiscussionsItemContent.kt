/*
 * Renders one lazy-list item for private discussions: a fixed access notice, an error line while
 * the failed flag is set, a refresh prompt when loaded data has become hidden, and a create
 * button. Every piece of state is a shared MutableState holder passed in through the constructor
 * and handed on unchanged to the create action and to perform. The button is disabled while busy
 * is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PrivateDiscussionsItemContent(
    private val model: InoriModel,
    private val directoryVisible: Boolean,
    private val detailVisible: Boolean,
    private val busy: MutableState<Boolean>,
    private val surface: MessageCollectionSurface,
    private val channel: Int,
    private val failed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val detailConflict: MutableState<Boolean>,
    private val directoryFresh: MutableState<Boolean>,
    private val failureMessage: MutableState<String>,
    private val directory: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>,
    private val committedRefresh: MutableState<CommittedRefresh?>,
    private val directoryAuthorization: MutableState<String>,
    private val selected: MutableState<Set<Int>>,
    private val selectionAdjusted: MutableState<Boolean>,
    private val detailAuthorization: MutableState<String>,
    private val editName: MutableState<String>,
    private val deleteTarget: MutableState<Pair<Int, Int>?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(model.t("仅受邀成员及有管理权限的成员可查看讨论，成员仍需有权访问所属频道。", "Only invited members and authorized moderators can view discussions. Parent channel access is still required."), style = MaterialTheme.typography.bodySmall)
        if (readFailed(failed)) Text(readFailureMessage(failureMessage), color = MaterialTheme.colorScheme.error)
        // Shown only once a directory has loaded and either the directory is hidden or a loaded
        // detail is hidden. For example, a loaded directory with directoryVisible true and detail
        // null shows no prompt.
        if (readDirectory(directory) != null && (!directoryVisible || (readDetail(detail) != null && !detailVisible))) Text(model.t("讨论权限或成员已变化，请刷新后继续。未保存的输入会保留。", "Discussion access or membership changed. Refresh to continue. Your unsaved input is kept."), style = MaterialTheme.typography.bodySmall)
        val enabled = !readBusy(busy)
        // The remember keys are the holder objects, not their values, so the lambda is rebuilt
        // only when a different holder, model, surface, scope or channel arrives. The action is
        // created inside the click handler, so each click builds a new one.
        val onCreate = remember(busy, surface, model, channel, failed, scope, detailConflict, directoryFresh, failureMessage, directory, detail, committedRefresh, directoryAuthorization, selected, selectionAdjusted, detailAuthorization, editName, deleteTarget) { { val action = createPrivateDiscussionAction(model, committedRefresh, surface, channel, directoryFresh, directoryAuthorization, directory, selected, selectionAdjusted, detail, detailAuthorization, detailConflict, editName, deleteTarget, failed, failureMessage); perform(scope, busy, surface, model, channel, failed, detailConflict, directoryFresh, failureMessage, directory, detail, action) } }
        TextButton(onClick = onCreate, enabled = enabled) { with(PrivateDiscussionsCreateLabel(model)) { Label() } }
    }
}
