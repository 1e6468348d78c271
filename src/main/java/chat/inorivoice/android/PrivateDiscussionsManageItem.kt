/*
 * Renders the management block of an open private discussion inside a lazy list: a heading, a
 * notice when the data is stale, an editable name field, and rename, refresh, lock and delete
 * buttons. Nearly every input is a MutableState shared with the surrounding screen, so edits made
 * here are seen there and the reverse. Each button sends its work through
 * perform, handing it an action built by a matching helper along with the
 * same busy, failure, directory and detail states. The busy and stale flags gate almost every
 * control, so nothing starts while an action is running or after the discussion changed elsewhere.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Keeps no state of its own: value supplies the channel name and the canLock and canDelete flags,
 * while thread supplies the channelId and revision that refresh, lock and delete use.
 */
internal class PrivateDiscussionsManageItem(
    private val model: InoriModel,
    private val stale: Boolean,
    private val manage: Boolean,
    private val editName: MutableState<String>,
    private val value: JSONObject,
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
    private val directoryAuthorization: MutableState<String>,
    private val detailAuthorization: MutableState<String>,
    private val committedRefresh: MutableState<CommittedRefresh?>,
    private val selected: MutableState<Set<Int>>,
    private val selectionAdjusted: MutableState<Boolean>,
    private val deleteTarget: MutableState<Pair<Int, Int>?>,
    private val thread: JSONObject,
    private val accountAtOpen: Long,
    private val close: () -> Unit,
) {
    /**
     * Because it is an extension on LazyItemScope, it must be called inside a lazy list item, and
     * it lays its parts out in that item's flow without a container of its own.
     */
    @Composable
    fun LazyItemScope.Content() {
        HorizontalDivider()
        Text(
            model.t("管理与成员", "Manage & members"),
            style = MaterialTheme.typography.titleMedium
        )
        // The notice only explains. The disabling comes from the stale checks on each control, and
        // editName is never cleared here, so typed text survives.
        if (stale) {
            Text(
                model.t(
                    "讨论串已在其他地方更新，请刷新后继续。未保存的输入会保留。",
                    "This discussion changed elsewhere. Refresh to continue. Your unsaved input will be kept."
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }
        val name = editName.value
        // Each change is cut to its first 27 characters, so pasting a 30-character name keeps 27.
        // The field is editable only while manage is true, nothing is busy and the data is not
        // stale.
        OutlinedTextField(
            value = name,
            onValueChange = { editName.value = it.take(27) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !stale && manage,
            readOnly = false,
            label = { PrivateDiscussionsNameLabel(model) },
            singleLine = true
        )
        // Without manage, the name field still appears but is disabled, and no action buttons are
        // shown.
        if (manage) {
            // Rename needs a non-blank name whose trimmed form differs from the channel name in
            // value. With a stored name "Team", typing "Team " trims back to "Team" and keeps the
            // button disabled. If value has no channel object, the name is compared against null,
            // so the button stays enabled.
            TextButton(
                onClick = {
                    perform(
                        scope, busy, surface, model, channel, failed, detailConflict, directoryFresh, failureMessage, directory, detail,
                        renameDiscussionAction(
                            editName, model, detail, directoryFresh, directoryAuthorization,
                            detailAuthorization, detailConflict, surface, channel, committedRefresh, directory, selected,
                            selectionAdjusted, deleteTarget, failed, failureMessage
                        )
                    )
                },
                enabled = !busy.value && !stale && name.isNotBlank() &&
                    name.trim() != value
                        .optJSONObject("channel")
                        ?.s("name")
            ) {
                PrivateDiscussionsRenameLabel(model)
            }
            // Refresh and lock receive the same shared states as rename, but their actions start
            // from thread instead of editName.
            TextButton(
                onClick = {
                    perform(
                        scope, busy, surface, model, channel, failed, detailConflict, directoryFresh, failureMessage, directory, detail,
                        refreshDiscussionAction(
                            thread, model, detail, directoryFresh,
                            directoryAuthorization, detailAuthorization, detailConflict, surface,
                            channel, editName, committedRefresh, directory, selected, selectionAdjusted, deleteTarget,
                            failed, failureMessage
                        )
                    )
                },
                enabled = !busy.value && !stale
            ) {
                privateDiscussionsRefreshText(model)
            }
            // optBoolean gives false when canLock is absent, so the button is hidden unless value
            // grants it.
            if (value.optBoolean("canLock")) {
                TextButton(
                    onClick = {
                        perform(
                            scope, busy, surface, model, channel, failed, detailConflict, directoryFresh, failureMessage, directory, detail,
                            lockDiscussionAction(
                                thread, model, detail, directoryFresh,
                                directoryAuthorization, detailAuthorization, detailConflict, surface,
                                channel, editName, committedRefresh, directory, selected, selectionAdjusted, deleteTarget,
                                failed, failureMessage
                            )
                        )
                    },
                    enabled = !busy.value && !stale
                ) {
                    with(LockButtonLabel(thread, model)) { invoke() }
                }
            }
            if (value.optBoolean("canDelete")) {
                // Deleting takes two steps: the first press stores this thread's id and revision,
                // the confirmation only proceeds while that revision is still current.
                val target = deleteTarget.value
                // The confirmation appears only when the stored target belongs to this thread. A
                // target left over from another channel falls through to the plain Delete button,
                // and pressing it replaces that target.
                if (target != null && target.first == thread.id("channelId")) {
                    Text(
                        model.t(
                            "删除此讨论及其所有消息？此操作无法撤销。",
                            "Delete this discussion and all its messages? This cannot be undone."
                        ),
                        color = MaterialTheme.colorScheme.error
                    )
                    // orEmpty shows a blank title, not the text "null", when the channel has no
                    // name.
                    Text(
                        value.optJSONObject("channel")?.s("name").orEmpty(),
                        style = MaterialTheme.typography.titleSmall
                    )
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        // Cancel checks only busy, not stale, so a pending deletion can still be
                        // dismissed after the discussion changed elsewhere.
                        TextButton(
                            onClick = { deleteTarget.value = null },
                            enabled = !busy.value
                        ) {
                            PrivateDiscussionsCancelLabel(model)
                        }
                        // Confirm needs the stored revision to equal the thread's current
                        // revision. If the target was stored at revision 4 and the thread now
                        // reports 5, confirm is disabled, and the user must press Delete again to
                        // capture the new revision.
                        TextButton(
                            onClick = {
                                perform(
                                    scope, busy, surface, model, channel, failed, detailConflict, directoryFresh, failureMessage, directory, detail,
                                    deleteDiscussionAction(
                                        target, model, surface, channel, detail,
                                        directoryFresh, directoryAuthorization, detailAuthorization,
                                        detailConflict, deleteTarget, accountAtOpen, close
                                    )
                                )
                            },
                            enabled = !busy.value && !stale && target.second == thread.optInt("revision")
                        ) {
                            with(DeletePermanentlyLabel(model)) { invoke() }
                        }
                    }
                } else {
                    // optInt gives 0 when revision is missing, so the stored pair then holds 0.
                    TextButton(
                        onClick = {
                            deleteTarget.value = thread.id("channelId") to thread.optInt("revision")
                        },
                        enabled = !busy.value && !stale
                    ) {
                        with(DeleteDiscussionLabel(model)) { Content() }
                    }
                }
            }
        }
    }

}
