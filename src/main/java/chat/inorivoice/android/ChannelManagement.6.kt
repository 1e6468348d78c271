/*
 * Provides a Compose dialog for deleting a channel through the model's deleteLatestChannel, and
 * ChannelPermissions, the entry to a channel's permission editor. The dialog holds a management
 * edit keyed to the channel and checks a validity test twice: once to enable its button and again
 * when clicked, so a dialog whose edit, caller or login has gone stale cannot act.
 * ChannelPermissions keys the editor (ChannelPermissionsEditorContent) on the channel's surface.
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
 * Confirms deletion of one channel, then calls deleted() only after the awaited deletion has
 * returned. Cancel and dismiss go through close.
 */
@Composable
fun ChannelDeleteConfirmDialog(m: InoriModel, ch: JSONObject, current: () -> Boolean, deleted: () -> Unit, close: () -> Unit) {
    // The edit key joins an action name with the channel id, so deletes of different channels
    // never share one key.
    val edit = rememberManagementEdit(m, "channel-delete:${id(ch)}")
    // Deleting is only allowed while the edit, the dialog and the caller's permission are all still current.
    fun valid() = edit.current() && current() && m.loggedIn && m.can("MANAGE_CHANNELS")
    // Outside dismissal is ignored while a deletion runs or once the dialog is no longer valid.
    FixedSurfaceDialog({ if (valid() && !edit.busy) edit.dismiss(close) }) {
        Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(m.t("删除频道及其聊天记录？", "Delete this channel and its messages?"), style = MaterialTheme.typography.titleLarge)
            Text(m.t("关联的私密讨论及其消息也会删除，此操作无法撤销。", "Associated private discussions and their messages will also be deleted. This cannot be undone."), style = MaterialTheme.typography.bodyMedium)
            Text(s(ch, "name"))
            ManagementEditFeedback(m, edit)
            // validity is checked before perform starts and again inside it, because login,
            // permission or currency can change between the click and the block running.
            Button(onClick = { if (valid()) edit.perform { if (valid()) { m.deleteLatestChannel(id(ch)).await(); deleted() } } }, modifier = Modifier.fillMaxWidth(), enabled = !edit.busy && valid()) { Text(if (edit.busy) m.t("删除中", "Deleting") else m.t("删除频道", "Delete channel")) }
            // Cancel is disabled while busy, so the dialog cannot be closed partway through a
            // deletion.
            TextButton(onClick = { if (valid() && !edit.busy) edit.dismiss(close) }, modifier = Modifier.fillMaxWidth(), enabled = !edit.busy && valid()) { Text(m.t("取消", "Cancel")) }
        }
    }
}

/**
 * With no request, the create-override path is never offered. The default current check always
 * passes.
 */
@Composable
fun ChannelPermissions(m: InoriModel, ch: JSONObject, request: ChannelPermissionRequest? = null, current: () -> Boolean = { true }, close: () -> Unit) {
    val surface = rememberMessageCollectionSurface(m, id(ch))
    // Rebuild the content when the surface or the permission to manage it changes.
    key(surface, m.can("MANAGE_CHANNEL_PERMISSIONS")) {
        ChannelPermissionsEditorContent(m, ch, request, surface, current, close)
    }
}
