/*
 * Renders the body of a channel permission editor in which the user picks a target (everyone, a
 * role or a user), sets each permission key to inherit, allow or deny, and can ask to switch
 * category sync. Selections live in MutableState, MutableIntState and SnapshotStateMap holders
 * that the caller passes in and keeps, so they survive recomposition and stay visible to the
 * caller. Every click first rechecks channelPermissionsContentCurrent, so once that check fails,
 * changes and saves are ignored. Save turns the selections into a JSON body, and request.save
 * sends it from the given coroutine scope; success dismisses the surface and a failure shows the
 * request's own failure text.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The plain Boolean parameters are fixed values for this instance, so a new instance is needed to
 * show changes to saving, loaded or synced; the mutable holders are read again on each
 * recomposition.
 */
internal class ChannelPermissionsContentBody(
    private val model: InoriModel,
    private val saving: Boolean,
    private val supportsSync: Boolean,
    private val categoryId: Int,
    private val loaded: Boolean,
    private val synced: Boolean,
    private val request: ChannelPermissionRequest,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean,
    private val ch: JSONObject,
    private val targetType: MutableState<String>,
    private val data: JSONObject,
    private val target: MutableIntState,
    private val keys: List<String>,
    private val overrides: SnapshotStateMap<String, Int>,
    private val scope: CoroutineScope,
    private val close: () -> Unit,
    private val saveAttempted: MutableState<Boolean>,
    private val refreshFailed: MutableState<Boolean>,
    private val submitting: MutableState<Boolean>,
    private val syncConfirmation: MutableState<Pair<Int, Boolean>?>,
) {
    /**
     * This is an operator extension on ColumnScope, so the caller runs it as a call on the
     * instance inside a Column; the receiver itself is not used, because the content nests its own
     * Column.
     */
    @OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
    @Composable
    operator fun ColumnScope.invoke() {
            // The height cap together with verticalScroll makes content taller than 650 dp scroll
            // inside the dialog instead of growing it.
            Column(
                Modifier
                    .heightIn(max = 650.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp)
            ) {
                Text(
                    model.t("频道权限", "Channel permissions"),
                    fontSize = 24.sp
                )
                if (saving) BusyBar(Modifier.fillMaxWidth())
                // When the check fails, this notice shows, but the controls below still render;
                // their click handlers simply do nothing.
                if (!channelPermissionsContentCurrent(surface, stillCurrent, model, ch)) {
                    Text(
                        model.t(
                            "频道已删除或没有管理权限。",
                            "This channel is unavailable or you cannot manage its permissions."
                        )
                    )
                }
                // Exactly one copy of the failure feedback renders: this one near the top before
                // any save attempt, and the one above the Save button after saveAttempted becomes
                // true.
                if (!saveAttempted.value) {
                    ChannelPermissionsContentFailureFeedback(
                        model,
                        request,
                        loaded,
                        saving,
                        surface,
                        stillCurrent,
                        ch,
                        scope,
                        refreshFailed,
                        submitting
                    )
                }
                // The sync status and toggle appear only when sync is supported, the channel
                // belongs to a category (a positive id), data has loaded and the channel is still
                // current.
                if (supportsSync && categoryId > 0 && loaded &&
                    channelPermissionsContentCurrent(surface, stillCurrent, model, ch)
                ) {
                    Text(
                        model.t(
                            if (synced) "与分类同步" else "独立权限",
                            if (synced) "Synced with category" else "Independent permissions"
                        )
                    )
                    // The pair holds the category and the wanted sync state; for example, with
                    // categoryId 7 and synced true it stores (7, false). Once the request is
                    // committed, the toggle stays disabled.
                    TextButton(
                        onClick = {
                            if (channelPermissionsContentCurrent(surface, stillCurrent, model, ch)) {
                                // Asks for confirmation before switching the sync mode
                                syncConfirmation.value = categoryId to !synced
                            }
                        },
                        enabled = !saving && !request.committed
                    ) {
                        Text(
                            model.t(
                                if (synced) "取消同步" else "同步到分类",
                                if (synced) "Stop syncing" else "Sync with category"
                            )
                        )
                    }
                }
                // Each type key also becomes the JSON field name for the target in the save body.
                FlowRow {
                    listOf(
                        "everyone" to model.t("所有人", "Everyone"),
                        "roleId" to model.t("角色", "Role"),
                        "userId" to model.t("用户", "User")
                    ).forEach { (type, label) ->
                        FilterChip(
                            selected = targetType.value == type,
                            onClick = {
                                if (channelPermissionsContentCurrent(surface, stillCurrent, model, ch)) {
                                    targetType.value = type
                                    // Resetting to 0 stops a role id from being reused as a user
                                    // id after a type change; 0 counts as no selection, so Save
                                    // stays disabled until a row is picked.
                                    target.intValue = 0
                                }
                            },
                            label = { Text(label) },
                            enabled = loaded && !saving && !submitting.value && !request.busy
                        )
                    }
                }
                if (targetType.value != "everyone") {
                    LazyRow {
                        // Users are the shown community's members and roles the communityRoles rows of
                        // the loaded data; the list is rebuilt whenever targetType changes.
                        val entries = if (targetType.value == "userId") model.members() else rows(data, "communityRoles")
                        items(entries) { row ->
                            val rowId = id(row)
                            FilterChip(
                                selected = target.intValue == rowId,
                                onClick = {
                                    if (channelPermissionsContentCurrent(surface, stillCurrent, model, ch)) {
                                        // The chip shows as selected when the stored target equals
                                        // this row's id.
                                        target.intValue = rowId
                                    }
                                },
                                label = { Text(row.optString("name")) },
                                enabled = loaded && !saving && !submitting.value && !request.busy
                            )
                        }
                    }
                }
                // A key with no entry in overrides reads as 0, so the Inherit chip is selected by
                // default.
                keys.forEach { key ->
                    Text(
                        permissionLabel(model, key),
                        Modifier.padding(top = 10.dp)
                    )
                    // Unlike the target chips, these chips also lock while the channel is synced
                    // with its category, unless the request has already been committed.
                    FlowRow {
                        listOf(
                            0 to model.t("继承", "Inherit"),
                            1 to model.t("允许", "Allow"),
                            2 to model.t("拒绝", "Deny")
                        ).forEach { (value, label) ->
                            FilterChip(
                                selected = (overrides[key] ?: 0) == value,
                                onClick = {
                                    if (channelPermissionsContentCurrent(surface, stillCurrent, model, ch)) {
                                        overrides[key] = value
                                    }
                                },
                                label = { Text(label) },
                                enabled = loaded && !saving && !submitting.value && !request.busy &&
                                    (request.committed || !supportsSync || !synced)
                            )
                        }
                    }
                }
                if (saveAttempted.value) {
                    ChannelPermissionsContentFailureFeedback(
                        model,
                        request,
                        loaded,
                        saving,
                        surface,
                        stillCurrent,
                        ch,
                        scope,
                        refreshFailed,
                        submitting
                    )
                }
                Button(
                    onClick = {
                        if (channelPermissionsContentCurrent(surface, stillCurrent, model, ch) &&
                            !submitting.value && !request.busy && request.loaded
                        ) {
                            // For example, target type roleId with target 12 and a key view set to
                            // 2 gives channelId from ch, roleId 12 and overrides holding view with
                            // allow false; the everyone type sends everyone true instead of an id.
                            val body = obj(
                                "channelId" to id(ch),
                                targetType.value to
                                    if (targetType.value == "everyone") true else target.intValue,
                                "overrides" to JSONArray(keys.map { key ->
                                    // 1 allows, 2 denies, anything else inherits
                                    obj(
                                        "permission" to key,
                                        "allow" to when (overrides[key]) {
                                            1 -> true
                                            2 -> false
                                            else -> null
                                        }
                                    )
                                })
                            )
                            // These flags are set before the coroutine starts, so a second tap
                            // already sees submitting as true and fails the guard. Clearing
                            // refreshFailed hides an earlier failure.
                            submitting.value = true
                            saveAttempted.value = true
                            refreshFailed.value = false
                            scope.launch {
                                // The finally block clears submitting even if submit throws or the
                                // coroutine is cancelled, so the controls do not stay locked.
                                try {
                                    // A false result leaves the lower feedback block to show the
                                    // failure and any retry.
                                    if (request.save(body)) {
                                        // The channel is checked again after the suspension,
                                        // because it may have stopped being current while the
                                        // request ran; in that case the surface stays open.
                                        if (channelPermissionsContentCurrent(surface, stillCurrent, model, ch)) {
                                            surface.dismiss(close)
                                        }
                                    }
                                } finally {
                                    submitting.value = false
                                }
                            }
                        }
                    },
                    enabled = loaded && !saving &&
                        channelPermissionsContentCurrent(surface, stillCurrent, model, ch) &&
                        (request.committed || (!supportsSync || !synced) &&
                            (targetType.value == "everyone" || target.intValue != 0))
                ) {
                    // The label follows request.busy rather than the local submitting flag.
                    Text(
                        if (request.busy) model.t("保存中…", "Saving…") else model.t("保存", "Save")
                    )
                }
                // Dismissing is blocked while a submit runs, so the coroutine cannot finish after
                // the surface has closed; after commit the button reads Close instead of Cancel.
                TextButton(
                    onClick = {
                        if (!submitting.value) surface.dismiss(close)
                    },
                    enabled = !submitting.value
                ) {
                    Text(
                        model.t(
                            if (request.committed) "关闭" else "取消",
                            if (request.committed) "Close" else "Cancel"
                        )
                    )
                }
            }
    }
}
