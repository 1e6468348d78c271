/*
 * Small pieces the management screens share: strings() as an extension, a ManagementEdit
 * remembered against a key and the composition's scope (inactive once it leaves composition), the
 * edit's busy bar and failure line, a labelled switch row and a palette of role colours.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONArray

/** The array's entries as strings (Network.kt's strings as an extension). */
internal fun JSONArray?.strings(): List<String> = strings(this)

/** A ManagementEdit for [key], rebuilt when the key, account or community changes. */
@Composable
fun rememberManagementEdit(m: InoriModel, key: Any?): ManagementEdit {
    val scope = rememberCoroutineScope()
    val edit = remember(key, m.accountGeneration, m.community) { ManagementEdit(m, scope) }
    DisposableEffect(edit) { onDispose { edit.active = false } }
    return edit
}

@Composable
fun ManagementEditFeedback(m: InoriModel, edit: ManagementEdit) {
    if (edit.busy) BusyBar(Modifier.fillMaxWidth())
    if (edit.error.isNotEmpty()) Text(edit.error, color = MaterialTheme.colorScheme.error)
}

@Composable
fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, change, enabled = enabled)
    }
}

