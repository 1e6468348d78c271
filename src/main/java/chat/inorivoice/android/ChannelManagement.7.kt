/*
 * Shows a dialog for editing one channel's permission overrides for a chosen target: everyone, a
 * community role or a user. A permission request is loaded once through the model's RPC client.
 * The stored overrides of the selected target are copied into a map of pending tri-state values,
 * and the body edits that map. Turning category sync on or off goes through a second confirmation
 * dialog. That dialog keeps the parent category seen when the change was asked for, so a later
 * move to another category can be flagged.
 */
package chat.inorivoice.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Any supplied request is used as is. Otherwise one is built that routes mutating calls to
 * `m.rpc.mutate` and reads to `m.rpc.query`.
 */
@Composable
internal fun ChannelPermissionsEditorContent(
    m: InoriModel,
    channel: JSONObject,
    request: ChannelPermissionRequest?,
    surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean,
    onClose: () -> Unit
) {
    // Whether this editor still belongs to the channel that is open on the surface.
    fun current(): Boolean = channelPermissionsContentCurrent(surface, stillCurrent, m, channel)

    val accountGeneration = m.accountGeneration
    val scope = rememberCoroutineScope()
    // The built request is remembered without keys, so it outlives a change of channel within the
    // same composition. Only the target state below is reset on such a change.
    val perms = request ?: remember {
        ChannelPermissionRequest(id(channel), ::current) { path, body, mutate ->
            if (mutate) m.rpc.mutate(path, body) else m.rpc.query(path, body)
        }
    }
    var closingSurface by remember { mutableStateOf(false) }
    var fixedSurfaceMount by remember { mutableStateOf(false) }
    var targetPickerOpen by remember { mutableStateOf(false) }
    val syncConfirmation = remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    var pendingSyncDialog by syncConfirmation
    val saveAttempted = remember { mutableStateOf(false) }
    val refreshFailed = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val data = perms.data
    val inherit = data.optBoolean("permissionsSynced")
    // Counting an in-progress close as busy keeps the controls disabled once the surface has
    // started closing.
    val permBusy = perms.busy || closingSurface
    val permsLoaded = perms.loaded
    val parentValue = id(data, "categoryId")
    val features = m.bootstrap.optJSONObject("features")
    val canSyncPermissions = features?.optBoolean("categoryPermissionEditor") == true
    // Keyed on channel id and account generation, so a new channel or account resets the target to
    // everyone with id 0.
    val targetTypeState = remember(id(channel), accountGeneration) { mutableStateOf("everyone") }
    var targetType by targetTypeState
    val targetIdState = remember(id(channel), accountGeneration) { mutableIntStateOf(0) }
    var targetId by targetIdState
    // Also keyed on channel and account, so the pending values from one channel are never shown
    // for another.
    val pendingValues = remember(id(channel), accountGeneration) { mutableStateMapOf<String, Int>() }

    val permissionFeatures = m.bootstrap.optJSONObject("features")
    val allPermKeys = channelPermissionKeys(permissionFeatures?.optBoolean("messagePolls") == true, scheduledEventsSupported(m), permissionFeatures?.optBoolean("privateThreads") == true)
    // Loads once per request instance, and only while this editor still matches the open channel.
    LaunchedEffect(perms) { if (current()) perms.load() }
    // Mirrors the selected target's stored overrides: 0 = no override, 1 = allow, 2 = deny.
    LaunchedEffect(data, targetType, targetId, allPermKeys) {
        // Any target type other than "everyone" or "communityRoleId" reads user overrides. For
        // example, targetType "communityRoleId" and targetId 7 match rows whose permission equals
        // the key and whose communityRoleId is 7. An allow of false there gives 2.
        val permissionCollection = when (targetType) { "everyone" -> "everyonePermissions"; "communityRoleId", "roleId" -> "communityRolePermissions"; else -> "userPermissions" }
        allPermKeys.forEach { key ->
            val value = rows(data, permissionCollection).firstOrNull { row ->
                s(row, "permission") == key && (targetType == "everyone" || id(row, targetType) == targetId)
            }?.let { if (it.optBoolean("allow")) 1 else 2 } ?: 0
            // Every key is rewritten whenever data or the target changes, so unsaved edits are
            // replaced by the stored values.
            pendingValues[key] = value
        }
    }
    val closePermissions = remember(surface, onClose) {
        {
            // The flag makes repeated dismissals close the surface only once.
            if (!closingSurface) {
                closingSurface = true
                surface.dismiss(onClose)
            }
        }
    }
    FixedSurfaceDialog(onDismissRequest = closePermissions) {
        with(
            ChannelPermissionsContentBody(
                m, permBusy, canSyncPermissions, parentValue, permsLoaded, inherit, perms, surface, stillCurrent, channel,
                targetTypeState, data, targetIdState, allPermKeys, pendingValues, scope, onClose, saveAttempted, refreshFailed,
                submitting, syncConfirmation,
            )
        ) { invoke() }
    }
    // Holds the parent category id captured when the change was requested, together with the
    // desired sync state. Null means no confirmation is pending.
    val pendingInherit = pendingSyncDialog
    // If the editor stops being current or the data is not loaded, the request stays pending but
    // no dialog is drawn.
    val permsStillCurrent = pendingInherit != null && current() && permsLoaded
    pendingInherit?.takeIf { permsStillCurrent }?.let { (expectedParent, nextInherit) ->
        FixedConfirmationDialog(
            onDismissRequest = { pendingSyncDialog = null },
            title = m.t(
                if (nextInherit) "同步分类权限？" else "使用独立权限？",
                if (nextInherit) "Sync category permissions?" else "Use independent permissions?"
            ),
            actions = {
                ChannelPermissionButtons(
                    permBusy, expectedParent, parentValue, surface, stillCurrent, m, channel, nextInherit, perms, scope, onClose,
                    syncConfirmation, submitting, refreshFailed,
                )
            },
        ) {
            Text(
                if (nextInherit) m.t("分类模板将替换此频道的权限覆盖。", "The category template will replace this channel's permission overrides.")
                else m.t("保留当前权限，此频道以后独立管理。", "Keep the current permissions and manage this channel independently.")
            )
            if (expectedParent != parentValue) {
                // Shown when the channel's category differs from the one captured at request
                // time.
                Text(
                    m.t("所属分类已变化，请取消后重新选择。", "The parent category changed. Cancel and choose again."),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
