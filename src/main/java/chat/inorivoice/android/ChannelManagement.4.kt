/*
 * Shows a confirmation dialog for deleting a category, plus two small helpers for closing a
 * channel editor and drawing a reorder drop line. The dialog links a management edit to a validity
 * check made of three parts: the edit is current, the caller's current() holds, and the
 * MANAGE_CATEGORIES permission is granted. Confirming sends categories.delete inside edit.perform;
 * only a reply to a still-current dialog runs the follow-up steps, which include leaving voice in
 * a deleted voice channel.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

private fun closeChannelEditor(
    current: () -> Boolean,
    host: ManagementEditorHost,
    selection: ManagementEditorHost.Selection,
    closed: () -> Unit,
) {
    // current() is checked first, so host.close is never called when the caller no longer treats
    // the editor as current, and closed() runs only if both pass.
    if (current() && host.close(selection.generation)) {
        closed()
    }
}

@Composable
internal fun OrderDropLine(active: Boolean) {
    // Always 2 dp thick; when inactive it is drawn transparent, so showing the drop target does
    // not shift the layout.
    HorizontalDivider(
        thickness = 2.dp,
        color = if (active) MaterialTheme.colorScheme.primary else Color.Transparent
    )
}

@Composable
fun CategoryDeleteDialog(
    m: InoriModel,
    category: JSONObject,
    current: () -> Boolean,
    deleted: () -> Unit,
    close: () -> Unit
) {
    val edit = rememberManagementEdit(m, "delete-category:${id(category)}")
    // Re-evaluated on every use so that actions check the state at the time they run.
    fun valid() = edit.current() && current() && m.can("MANAGE_CATEGORIES")
    // Dismissal is ignored while a request is busy or once valid() fails.
    val dismiss = { if (valid() && !edit.busy) edit.dismiss(close) }
    val confirm = {
        if (valid()) edit.perform {
            val result = jo(m.rpc.mutate("categories.delete", obj("categoryId" to id(category))))
            // Checked again after the call: if the edit or dialog stopped being current meanwhile,
            // nothing follows.
            if (edit.current() && current()) {
                val deletedVoiceChannelIds = idSet(result.opt("deletedVoiceChannelIds"))
                // On success the steps run in this order: deleted(), then reloading the structure,
                // then leaving the deleted voice channels.
                deleted()
                m.refreshStructure()
                leaveDeletedVoice(m, deletedVoiceChannelIds)
            }
        }
    }
    FixedSurfaceDialog(onDismissRequest = dismiss) {
            Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(m.t("\u5220\u9664\u5206\u7c7b\u53ca\u5176\u4e2d\u6240\u6709\u9891\u9053\uff1f", "Delete category and all its channels?"), style = MaterialTheme.typography.titleLarge)
                Text(m.t("\u5173\u8054\u7684\u79c1\u5bc6\u8ba8\u8bba\u53ca\u5176\u6d88\u606f\u4e5f\u4f1a\u5220\u9664\uff0c\u6b64\u64cd\u4f5c\u65e0\u6cd5\u64a4\u9500\u3002", "Associated private discussions and their messages will also be deleted. This cannot be undone."), style = MaterialTheme.typography.bodyMedium)
                Text(s(category, "name"))
                ManagementEditFeedback(m, edit)
                // Both buttons share one enabled rule, so neither can be pressed during a busy
                // request.
                Button(
                    onClick = confirm,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !edit.busy && valid()
                ) { CategoryDeleteConfirmLabel(edit, m) }
                TextButton(
                    onClick = dismiss,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !edit.busy && valid()
                ) { CategoryDeleteCancelLabel(edit, m) }
            }
    }
}

private fun idSet(value: Any?): Set<Int> = (value as? JSONArray)?.let { ids -> (0 until ids.length()).map { ids.optInt(it) }.toSet() }.orEmpty()

/** Leaves voice when the joined voice channel is among the deleted ones. */
private suspend fun leaveDeletedVoice(m: InoriModel, deleted: Set<Int>) {
    if (m.voiceChannel in deleted) m.leaveVoice()
}
