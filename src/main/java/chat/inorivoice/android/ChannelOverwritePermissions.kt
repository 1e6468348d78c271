/*
 * The overwrite-snapshot version of the channel permission screen: it reads overwrite, permission
 * and structure snapshots from the channel's message collection surface and sends each change
 * through the model's latest-value setters. ChannelPermissions now shows the target/tri-state
 * editor (ChannelManagement.7.kt); this version needs a snapshot layer that nothing declares and
 * is left out of the build (build-exclude.txt, README).
 */
package chat.inorivoice.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Renders one channel's permission state and its controls. Buttons re-run channelPermissionsValid
 * at click time, not only when drawn.
 */
@Composable
private fun ChannelPermissionsContent(model: InoriModel, ch: JSONObject, request: ChannelPermissionRequest?, surface: MessageCollectionSurface, current: () -> Boolean, close: () -> Unit) {
    val chid = id(ch)
    val overwrites = surface.channelOverwriteSnapshot(chid)
    val snapshot = surface.channelPermissionSnapshot(chid)
    // The flag map is remembered per channel id. The result is the permission snapshot only while
    // some flag reports loading.
    val editors = if (remember(chid) { ChannelPermissionKind.entries.associate { it.name to mutableStateOf(false) } }.any { channelPermissionEditorLoading(it.value) }) snapshot else emptyList()
    val edit = rememberManagementEdit(model, "channel-permissions:$chid")
    fun channelPermissionActionValid(): Boolean = channelPermissionsValid(edit, model, surface, current)
    val structure = surface.channelStructureSnapshot()
    // The user id comes from the surface when it has one, otherwise from the model's signed-in
    // user.
    val ownOverwrite = channelOwnOverwriteActive(ch, overwrites, surface.visibleCurrentUserId ?: model.me?.optString("id").orEmpty(), surface.visibleMemberRoleIds, model.can("ADMINISTRATOR"))

    Column(Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(model.t("频道权限", "Channel permissions"), style = MaterialTheme.typography.titleLarge)
        Text("${name(ch)} · ${stringOr(ch, "name", null)}", style = MaterialTheme.typography.bodySmall)
        // On reload, overwrites are refreshed and awaited before the permission snapshot is
        // refreshed, so the snapshot is read after the overwrite list.
        ChannelAccessMutationFeedback(
            model = model,
            edit = edit,
            conflictText = model.t("频道权限已由其他管理员更新。请刷新并检查最新权限。", "Channel permissions were updated by another administrator. Refresh and review the latest state."),
            saveFailedText = model.t("无法保存频道权限。", "Could not save channel permissions."),
            onReload = { edit.reload { surface.refreshChannelOverwrites(chid).await(); surface.refreshChannelPermission(chid).await() } }
        )
        // Once the edit is no longer current, only the feedback above stays visible, and the Close
        // button below is not drawn either.
        if (!edit.current()) return@Column
        // Override creation is offered only to administrators, only when a request exists and the
        // channel has no overwrite of its own.
        if (request != null && chid !in overwrites && model.can("ADMINISTRATOR")) {
            Text(model.t("此频道已继承父级或分类权限。你可以先创建覆盖，再调整权限。", "This channel inherits parent or category permissions. Create an override to edit its permissions."))
            // The button is enabled only if the caller manages channel permissions and
            // ownOverwrite holds. The validity check repeats when it is clicked.
            Button(onClick = { if (channelPermissionActionValid()) edit.perform { model.createChannelOverwrite(request) } }, modifier = Modifier.fillMaxWidth(), enabled = model.can("MANAGE_CHANNEL_PERMISSIONS") && ownOverwrite) { Text(model.t("创建覆盖", "Create override")) }
            if (!ownOverwrite) Text(model.t("你必须为自己拥有的权限创建覆盖。", "You must create an override for your own permissions."))
        }
        // Sync status, the sync switch and the parent preview appear only when the channel already
        // has its own overwrite entry.
        if (chid in overwrites) {
            LabeledText(model.t("当前同步", "Current sync"), channelPermissionSyncLabel(snapshot, model))
            // The retry appears only when the snapshot load for this channel's failure key is
            // recorded as failed.
            if (surface.loadFailed<List<JSONObject>>(channelPermissionSnapshotFailureKey(chid))) OutlinedButton({ surface.refreshChannelPermission(chid) }, Modifier.fillMaxWidth()) { Text(model.t("重试最新权限状态", "Retry latest permission state")) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(model.t("更改前同步到父频道", "Sync to parent before changes"), Modifier.weight(1f))
                // Syncing is possible only when a parent destination is found in the structure
                // snapshot and the surface allows synchronization for this channel.
                Switch(syncToParent, { syncToParent = it }, enabled = model.can("MANAGE_CHANNEL_PERMISSIONS") && parentChannelDestination(ch, structure) != null && surface.canSynchronizeChannelPermissions(chid) && !edit.busy)
            }
            if (syncToParent) {
                val parent = parentChannelDestination(ch, structure)
                // With no parent loaded, the text falls back to a not-loaded message instead of a
                // name and id.
                Text(parent?.let { "${it.stringOr("name", model.t("父级或分类", "parent or category"))} · ${it.stringOr("id", "")}" } ?: model.t("父级或分类权限快照尚未加载。", "Parent or category permission snapshot is not loaded."))
                Text(model.t("原频道覆盖会先保存为历史，之后立即用父级或分类覆盖替换当前权限。", "The original channel overrides are archived first, then current permissions are replaced by the parent or category overrides."))
            }
        }
        // For each kind, the effective value is worked out from the channel, its overwrites, the
        // snapshot, the user id, the visible role ids and administrator status.
        kinds.forEach { kind ->
            val value = channelOverwriteStateForPermissions(ch, overwrites, kind.name, snapshot, surface.visibleCurrentUserId ?: model.me?.optString("id").orEmpty(), surface.visibleMemberRoleIds, model.can("ADMINISTRATOR"))
            val editor = draft(kind)
            LabeledText(model.t(kind.zh, kind.en), channelPermissionStateLabel(value, model))
            channelPermissionEditorFailure(editor)?.let { ConversationLoadFailure(model.t("频道权限值", "channel permission value"), bounded = true) { requestChannelPermissionEditor(kind) } }
            if (channelPermissionEditorLoading(editor)) Text(model.t("正在获取最新权限值…", "Loading the latest permission value…"))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // latest is read when the row is drawn and captured in the click handler. A
                // non-administrator may act only when latest is null or the kind's operation
                // allows it. The action must also pass channelPermissionActionAllowed, given
                // whether sync is on for a channel with its own overwrite.
                channelPermissionActions(value).forEach { action -> val latest = channelPermissionEditorValue(editor, value); OutlinedButton({ if (channelPermissionActionValid()) edit.perform({ model.setLatestChannelPermission(chid, kind.name, latest, action).await() }) }, enabled = channelPermissionActionValid() && kind.operation in needed && channelPermissionEditorUsable(editor, value) && (model.can("ADMINISTRATOR") || latest == null || kind.operation.isAllowed(latest)) && channelPermissionActionAllowed(value, latest, action, syncToParent && chid in overwrites) && !channelPermissionEditorLoading(editor) && !edit.busy) { Text(model.t(action.zh, action.en)) } }
                // Refresh stays enabled while loading, so an editor fetch can be requested again,
                // but it is disabled while the edit is busy.
                TextButton({ requestChannelPermissionEditor(kind) }, enabled = !edit.busy) { Text(model.t(if (channelPermissionEditorLoading(editor)) "刷新中" else "刷新", if (channelPermissionEditorLoading(editor)) "Loading" else "Refresh")) }
            }
            Text(model.t("高级操作", "Advanced actions"), style = MaterialTheme.typography.labelMedium)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Advanced actions go through the same gating and setter as the basic actions in
                // the row above.
                channelPermissionAdvancedActions(value).forEach { action -> val latest = channelPermissionEditorValue(editor, value); OutlinedButton({ if (channelPermissionActionValid()) edit.perform({ model.setLatestChannelPermission(chid, kind.name, latest, action).await() }) }, enabled = channelPermissionActionValid() && kind.operation in needed && channelPermissionEditorUsable(editor, value) && (model.can("ADMINISTRATOR") || latest == null || kind.operation.isAllowed(latest)) && channelPermissionActionAllowed(value, latest, action, syncToParent && chid in overwrites) && !channelPermissionEditorLoading(editor) && !edit.busy) { Text(model.t(action.zh, action.en)) } }
                TextButton({ requestChannelPermissionEditor(kind) }, enabled = !edit.busy) { Text(model.t(if (channelPermissionEditorLoading(editor)) "刷新中" else "刷新", if (channelPermissionEditorLoading(editor)) "Loading" else "Refresh")) }
            }
        }
        // The archived count is the size of the model's audit records, shown only for channels
        // with their own overwrite.
        if (chid in overwrites) Text(model.t("归档覆盖：${model.auditRecords.size}", "Archived overrides: ${model.auditRecords.size}"))

        // Close is always enabled, so the screen can be left even while an edit is busy.
        Button(onClick = close, modifier = Modifier.fillMaxWidth()) { Text(model.t("关闭", "Close")) }
    }
}

/**
 * All five checks must hold. If the edit or surface has been replaced, the caller's check fails,
 * the user logs out or the manage permission is lost, every permission action is disabled.
 */
fun channelPermissionsValid(edit: ManagementEdit, model: InoriModel, surface: MessageCollectionSurface, current: () -> Boolean): Boolean = edit.current() && surface.isCurrent && current() && model.loggedIn && model.can("MANAGE_CHANNEL_PERMISSIONS")
