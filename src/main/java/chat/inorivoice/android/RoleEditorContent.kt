/*
 * Renders a dialog that edits one community role. Its name, color, position, display flags,
 * permission checkboxes and member assignments are all bound to state owned by the caller. Every
 * input handler checks canManage again when it runs, so if management access is lost while the
 * dialog is open, further changes are ignored even though the fields stay on screen. Saving
 * validates the position and color locally, builds a JSON payload and sends community.role.save
 * through edit.perform, calling saved only when the call succeeds. When the role has a non-zero
 * id, per-user switches send community.role.assign, and a button passes the role to members for
 * bulk assignment.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

/**
 * data supplies the supported and own permission lists plus ownPosition, and the id of role
 * decides whether roleId is sent and whether the members section is shown; the edited values live
 * in the passed states, so the caller reads the current edits directly.
 */
@Composable
internal fun RoleEditor(
    model: InoriModel,
    canManage: () -> Boolean,
    name: MutableState<String>,
    editable: Boolean,
    color: MutableState<String>,
    position: MutableState<String>,
    hoist: MutableState<Boolean>,
    mentionable: MutableState<Boolean>,
    permissions: SnapshotStateList<String>,
    channels: SnapshotStateList<String>,
    data: JSONObject,
    edit: ManagementEdit,
    navigation: Long,
    isCurrent: () -> Boolean,
    deleted: MutableState<Boolean>,
    role: JSONObject,
    saved: () -> Unit,
    members: MutableState<JSONObject?>,
    assignments: SnapshotStateMap<Int, Boolean>
) {
    // Dismissal is ignored while edit.busy is true, so the sheet cannot close while a save or
    // assign request started here is still running.
    FixedSurfaceDialog(onDismissRequest = { if (!edit.busy) model.closeSheet() }) {
        Column(
            Modifier
                .heightIn(max = 650.dp)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
        ) {
            Text(model.t("编辑身份组", "Edit role"), fontSize = 24.sp)
            if (!canManage()) Text(model.t("身份组管理权限已更改，请关闭并重新打开。", "Role management access changed. Close and reopen to edit."))
            OutlinedTextField(
                name.value,
                {
                    // canManage is a function read at event time rather than a captured flag, so a
                    // change in access blocks the edit even though editable was computed earlier.
                    if (canManage()) {
                        name.value = it
                    }
                },
                Modifier.fillMaxWidth(),
                editable,
                label = { Text(model.t("身份组名称", "Name"), style = MaterialTheme.typography.bodyLarge) })
            ColorPalette(model, color.value, editable) { if (canManage()) color.value = it }
            OutlinedTextField(
                position.value,
                {
                    if (canManage()) {
                        // Non-digit characters are stripped, so typing "3a" stores "3"; an empty
                        // field is allowed here and is rejected at save time.
                        position.value = it.filter(Char::isDigit)
                    }
                },
                enabled = editable,
                label = { Text(model.t("层级，数字越小越高；必须低于你自己的身份组", "Order; smaller is higher and must rank below your own"), style = MaterialTheme.typography.bodyLarge) })
            SwitchRow(model.t("单独显示成员", "Display members separately"), hoist.value, editable) { if (canManage()) hoist.value = it }
            SwitchRow(model.t("允许提及身份组", "Allow mentioning this role"), mentionable.value, editable) { if (canManage()) mentionable.value = it }
            // One loop renders both permission groups; each triple holds the key of the supported
            // list, the selection list that is changed in place, and the key of the list of
            // permissions the current user owns.
            listOf(
                Triple("supportedChannelPermissions", channels, "ownChannelPermissions"),
                Triple("supportedPermissions", permissions, "ownPermissions")
            ).forEach { (key, selected, ownKey) ->
                strings(data.optJSONArray(key)).filter { eventPermissionVisible(model, it) }.forEach { item ->
                    val ownedPermission = editable && strings(data.optJSONArray(ownKey)).contains(item)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .toggleable(selected.contains(item), ownedPermission, Role.Checkbox) {
                                if (!canManage()) return@toggleable
                                if (it) selected.add(item) else selected.remove(item)
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = selected.contains(item),
                            onCheckedChange = null,
                            enabled = ownedPermission
                        )
                        Text(permissionLabel(model, item), Modifier
                            .weight(1f)
                            .padding(vertical = 8.dp))
                    }
                }
            }
            ManagementEditFeedback(model, edit)
            Button(
                {
                    if (!isEditCurrent(
                            edit, navigation, model, isCurrent
                        ) || !canManage()
                    ) {
                        return@Button
                    }
                    // An empty or unparsable position becomes 0, which the check below rejects
                    // because it is less than 1.
                    val nextPosition = position.value.toIntOrNull() ?: 0
                    // The position must fall between 1 and ownPosition, excluding ownPosition
                    // itself; with ownPosition 5, values 1 to 4 are accepted and 5 fails. Both
                    // this check and the color check are skipped when deleted.value is true.
                    if (!deleted.value && (nextPosition < 1 || nextPosition >= data.optInt("ownPosition"))) {
                        model.setError(
                            model.t(
                                "层级必须低于你自己的身份组", "Position must be below your own role"
                            )
                        )
                    } else if (!deleted.value && color.value.isNotEmpty() && !color.value.matches(Regex("#[0-9a-fA-F]{6}"))) {
                        model.setError(model.t("颜色格式不正确", "Invalid color"))
                    } else {
                        val value = obj(
                            "communityId" to edit.community,
                            "name" to name.value.trim(),
                            "color" to color.value,
                            "position" to nextPosition,
                            "hoist" to hoist.value,
                            "mentionable" to mentionable.value,
                            "permissions" to JSONArray(permissions),
                            "channelPermissions" to JSONArray(channels)
                        )
                        // roleId is added only for a non-zero id, so the same payload serves both
                        // an existing role and a role without an id.
                        if (id(role) != 0) value.put("roleId", id(role))
                        edit.perform {
                            // Access is checked again inside perform because it can change between
                            // the click and the moment the work runs; when access is gone, a
                            // failed ApiResult carrying a message takes the place of the request.
                            if (canManage()) model.sendApi("community.role.save", value).also {
                                if (it.ok) saved()
                            }
                            else ApiResult(
                                false,
                                JSONObject().put(
                                    "message",
                                    model.t(
                                        "身份组管理权限已更改，请关闭并重新打开。",
                                        "Role management access changed. Close and reopen to edit."
                                    )
                                )
                            )
                        }
                    }
                },
                enabled = canManage() && !edit.busy && name.value.isNotBlank()
            ) { Text(model.t("保存身份组", "Save role")) }
            if (id(role) != 0) {
                Text(model.t("成员", "Members"), fontSize = 18.sp)
                model.members().forEach { user ->
                    val assigned = assignments[id(user)]
                        ?: rows(data, "assignments").any { id(it, "roleId") == id(role) && id(it, "userId") == id(user) }
                    SwitchRow(
                        s(user, "name"), assigned, editable
                    ) { checked ->
                        if (!isEditCurrent(
                                edit, navigation, model, isCurrent
                            ) || !canManage()
                        ) {
                            return@SwitchRow
                        }
                        val value = obj("communityId" to edit.community, "roleId" to id(role), "userId" to id(user), "assigned" to checked)
                        edit.perform {
                            if (!canManage()) ApiResult(
                                false,
                                JSONObject().put(
                                    "message",
                                    model.t(
                                        "身份组管理权限已更改，请关闭后重新打开。",
                                        "Role management access changed. Close and reopen."
                                    )
                                )
                            )
                            else model.sendApi("community.role.assign", value).also {
                                // The map is updated only after the server reports ok, so a failed
                                // request leaves the switch showing its previous state.
                                if (it.ok) assignments[id(user)] = checked
                            }
                        }
                    }
                }
                TextButton({
                    if (!canManage()) return@TextButton
                    // The role is handed over through members rather than edited here, because
                    // assigning many users is done through user search.
                    members.value = role
                }, enabled = editable) {
                    Text(model.t("通过用户搜索分配大量成员", "Use User Search for large assignment"))
                }
            }
        }
    }
}
