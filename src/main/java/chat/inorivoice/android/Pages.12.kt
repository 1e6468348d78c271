/*
 * Gives a screen's Compose state get and set helpers, a permission test for opening the channel
 * manager, two callbacks for the actions sheet, and TextForm, a dialog that collects one string
 * per label. The getter and setter pairs only read or write a state holder's value, so any change
 * they make reaches whatever composition reads that holder. The actions-sheet callbacks reset
 * their state before running the passed function, and one of them then refreshes the server and
 * channel lists through the model.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import org.json.JSONObject

/**
 * Each pair reads or writes the value of one actions-sheet state holder passed in by the caller. A
 * read made during composition subscribes that composition to later writes.
 */
private fun actionsSheetFlag212(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag213(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetJson215(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun setActionsSheetJson(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun actionsSheetFlag218(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag219(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetFlag221(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag222(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetText224(state: MutableState<String>): String = state.value
private fun setActionsSheetText(state: MutableState<String>, value: String) { state.value = value }
private fun actionsSheetFlag228(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag229(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetFlag231(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag232(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetFlag234(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag235(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetFlag237(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag238(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetFlag240(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag241(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetFlag243(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag244(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetFlag246(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag247(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun actionsSheetFlag249(state: MutableState<Boolean>): Boolean = state.value
private fun actionsSheetFlag250(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * True with MANAGE_CHANNELS or MANAGE_CATEGORIES alone. MANAGE_CHANNEL_PERMISSIONS counts only
 * when bootstrap features.categoryPermissionEditor is true. The == true comparison makes a missing
 * features object count as false. For example, a user holding only MANAGE_CHANNEL_PERMISSIONS,
 * with no features entry, gets false.
 */
internal fun canOpenChannelManager(m: InoriModel): Boolean =
    m.can("MANAGE_CHANNELS") || m.can("MANAGE_CATEGORIES") ||
        (m.can("MANAGE_CHANNEL_PERMISSIONS") && m.bootstrap.optJSONObject("features")?.optBoolean("categoryPermissionEditor") == true)
/**
 * The JSON state is set to null before the callback runs, so the callback and any recomposition it
 * triggers already see the cleared selection.
 */
private fun actionsSheetClearJson(function: () -> Unit, state: MutableState<JSONObject?>) {
    setActionsSheetJson(state, null);
    function()
}
/**
 * Clears the text state, then runs the callback. The server and channel refresh is skipped only
 * when s is exactly "join". For example, s = "leave" still refreshes, while "join" does not.
 */
private fun actionsSheetRefresh(
    function: () -> Unit,
    s: String,
    m: InoriModel,
    state: MutableState<String>,
) {
    setActionsSheetText(state, "");
    function();
    // m.run receives a bilingual task label, which m.t chooses between, plus the block that
    // performs the refresh.
    if (s != "join") m.run(m.t("刷新服务器和频道列表", "Refresh servers and channels")) { refreshServersAndChannels(m) }
}
private suspend fun refreshServersAndChannels(m: InoriModel) {
    m.refreshStructure()
    m.refreshSocial()
}
/**
 * Setters that write a state holder of the friends, profile, voice, settings or directory screens.
 * The MutableLongState, MutableFloatState and MutableIntState variants write the primitive value
 * without boxing.
 */
private fun setFriendsContentText3(state: MutableState<String>, value: String) { state.value = value }
private fun setFriendsContentLong6(state: MutableLongState, value: Long) { state.longValue = value }
private fun setFriendsContentLong9(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun setFriendsContentPair12(state: MutableState<Pair<Long, Int>>, value: Pair<Long, Int>) { state.value = value }
private fun setFriendsContentLong15(state: MutableState<Long>, value: Long) { state.value = value }
private fun setFriendsDirectoryText61(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileSheetContentText84(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileSheetContentText90(state: MutableState<String>, value: String) { state.value = value }
private fun setProfileSheetContentJson99(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setVoicePageFloat119(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setSettingsPageLong143(state: MutableLongState, value: Long) { state.longValue = value }
private fun setSettingsPageLong146(state: MutableState<Long>, value: Long) { state.value = value }
private fun setSettingsPageLong149(state: MutableLongState, value: Long) { state.longValue = value }
private fun setSettingsPageLong152(state: MutableState<Long>, value: Long) { state.value = value }
private fun setSettingsPageLong155(state: MutableLongState, value: Long) { state.longValue = value }
private fun setSettingsPageLong158(state: MutableState<Long>, value: Long) { state.value = value }
private fun setDirectorySheetText178(state: MutableState<String>, value: String) { state.value = value }
private fun setDirectorySheetList181(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }
private fun setDirectorySheetInt184(state: MutableIntState, value: Int) { state.intValue = value }
private fun setDirectorySheetInteger190(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setDirectorySheetText193(state: MutableState<String>, value: String) { state.value = value }

/**
 * Shows one outlined text field per label inside a confirmation dialog and passes the collected
 * strings to the submit callback. While busy, it shows a progress bar, disables the fields and
 * ignores dismissal through the dialog.
 */
@Composable
fun TextForm(
    title: String,
    labels: List<String>,
    close: () -> Unit,
    values: List<String> = emptyList(),
    confirmText: String = "\u786e\u8ba4",
    cancelText: String = "\u53d6\u6d88",
    busy: Boolean = false,
    errorText: String = "",
    submit: (List<String>) -> Unit,
) {
    // Starts each field from values at the same index, or from an empty string when values is
    // shorter. For example, labels [a, b, c] with values [x] start as [x, "", ""]. Because title,
    // labels and values are remember keys, passing a new list instance rebuilds the fields and
    // drops any edits typed so far.
    val fields = remember(title, labels, values) { labels.indices.map { values.getOrNull(it).orEmpty() }.toMutableStateList() }
    // Keyed on busy and close, so the wrapper is rebuilt with the current busy flag. Otherwise, a
    // close lambda captured while idle could dismiss the dialog in the middle of a request.
    val visibleClose = remember(busy, close) { { if (!busy) close() } }
    FixedConfirmationDialog(
        title = title,
        onDismissRequest = visibleClose,
        actions = { TextFormActions(close, busy, fields, submit, cancelText, confirmText) },
    ) {
        if (busy) { BusyBar(Modifier.fillMaxWidth()) }
        // The polite live region lets accessibility services announce a new error without
        // interrupting speech that is in progress.
        if (errorText.isNotBlank()) { Text(errorText, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error) }
        // Field order follows labels, so submit receives the values in label order. Each edit
        // replaces the entry at its index in the state list, which recomposes only what reads that
        // entry.
        labels.forEachIndexed { index, label ->
            OutlinedTextField(
                value = fields[index],
                onValueChange = { fields[index] = it },
                modifier = Modifier.fillMaxWidth(),
                label = { TextFormLabel(label) },
                visualTransformation = if (label.contains("密码") || label.contains("password", ignoreCase = true)) PasswordVisualTransformation() else VisualTransformation.None,
                enabled = !busy,
            )
        }
    }
}

@Composable
private fun TextFormActions(close: () -> Unit, busy: Boolean, fields: SnapshotStateList<String>, submit: (List<String>) -> Unit, cancelText: String, confirmText: String) {
    TextButton(close, enabled = !busy) { Text(cancelText) }
    Button({ submit(fields.toList()) }, enabled = !busy) { Text(confirmText) }
}

@Composable
private fun TextFormLabel(label: String) = Text(label)
