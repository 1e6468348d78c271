/*
 * Draws the body of a profile editor inside a box whose height limits the layout: a heading, a
 * scrolling form with a preview, a name field, a signature field and a color palette, and below a
 * divider a status and button section. All draft values, the saving flag, the failure flag and the
 * discard prompt flag live in MutableState objects passed in by the caller, so this composable
 * only reads and writes them. Every edit and the save are gated by surface.canMutate and by the
 * saving flag. Save sends the three drafts through the update callback on the given scope, then
 * closes or marks the failure; it needs a change, a non-blank name and a #RRGGBB colour.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoxWithConstraintsScope.ProfileEditorBoxContent(model: InoriModel, previewUser: JSONObject?, changed: Boolean, surface: MessageCollectionSurface, owner: Int, stillCurrent: () -> Boolean, nameState: MutableState<String>, savingState: MutableState<Boolean>, bioState: MutableState<String>, colorState: MutableState<String>, failedState: MutableState<Boolean>, cancelFocus: FocusRequester, close: () -> Unit, scope: CoroutineScope, update: suspend (JSONObject) -> Unit, confirmDiscardState: MutableState<Boolean>) {
    // Half the box's maximum height; for an 800dp box this caps the lower section at 400dp, which
    // then scrolls instead of growing.
    val maxDialogHeight = maxHeight * 0.50f

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(model.t("\u7f16\u8f91\u8d44\u6599", "Edit profile"), style = MaterialTheme.typography.headlineSmall)

        // With weight(1f, fill = false) the form takes at most the space left after the heading
        // and lower section without stretching to fill it, and its own scroll state lets long
        // content scroll.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // previewUser must be non-null whenever this is composed, since the !! throws
            // otherwise.
            ProfileDraftPreview(model, previewUser!!, changed)
            // Edits are ignored once the editor is no longer current or while a save is running.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nextValue ->
                    if (surface.canMutate(owner, model, stillCurrent) && !(savingState.value)) {
                        // Input is cut to 24 characters, so pasting 30 characters keeps the first
                        // 24; the counter below shows the String length, which counts UTF-16
                        // units.
                        nameState.value = nextValue.take(24)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !(savingState.value),
                label = { Text(model.t("\u663e\u793a\u540d\u79f0", "Display name")) },
                supportingText = { Text("${nameState.value.length}/24") },
                singleLine = true,
            )
            OutlinedTextField(
                value = bioState.value,
                onValueChange = { nextValue ->
                    if (surface.canMutate(owner, model, stillCurrent) && !(savingState.value)) {
                        // The same cut as the name field, at 160 characters, so the 160 counter
                        // never goes over.
                        bioState.value = nextValue.take(160)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !(savingState.value),
                label = { Text(model.t("\u4e2a\u6027\u7b7e\u540d", "Signature")) },
                supportingText = { Text("${bioState.value.length}/160") },
                maxLines = 5,
            )
            Text(
                model.t(
                    "\u8d44\u6599\u989c\u8272\u7528\u4e8e\u4e2a\u4eba\u8d44\u6599\u5361\u7684\u5c01\u9762\uff1b\u670d\u52a1\u5668\u59d3\u540d\u989c\u8272\u7531\u8eab\u4efd\u7ec4\u51b3\u5b9a\u3002",
                    "Profile color appears on your profile cover. Server name colors come from roles.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // The third argument is false while saving, and the chosen value is applied only under
            // the same guard as the text fields.
            ColorPalette(model, colorState.value, !(savingState.value)) { nextValue ->
                if (surface.canMutate(owner, model, stillCurrent) && !(savingState.value)) {
                    colorState.value = nextValue
                }
            }
            // The regex must match the whole value, so "#BCA0DE" passes while "BCA0DE" or "#BCA0D"
            // shows the error. The save button does not read this check.
            if (!Regex("#[0-9a-fA-F]{6}").matches(colorState.value)) {
                Text(
                    model.t(
                        "\u8bf7\u8f93\u5165 # \u52a0\u516d\u4f4d\u5341\u516d\u8fdb\u5236\u989c\u8272\uff0c\u4f8b\u5982 #BCA0DE\u3002",
                        "Enter # followed by six hexadecimal digits, for example #BCA0DE.",
                    ),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        HorizontalDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxDialogHeight)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            if (savingState.value) {
                BusyBar(Modifier.fillMaxWidth())
            }
            // This message is cleared each time a new save starts, so it only reflects the latest
            // attempt.
            if (failedState.value) {
                Text(
                    model.t(
                        "\u672a\u80fd\u786e\u8ba4\u4e2a\u4eba\u8d44\u6599\u662f\u5426\u4fdd\u5b58\u3002\u586b\u5199\u5185\u5bb9\u5df2\u4fdd\u7559\uff0c\u8bf7\u6838\u5bf9\u4e2a\u4eba\u8d44\u6599\u3002",
                        "Your profile update was not confirmed. Your edits are kept; check your profile.",
                    ),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // The fuller version of these buttons: Save also needs a non-blank name and a #RRGGBB colour.
                with(ProfileEditorFlowRowContent(cancelFocus, surface, owner, model, stillCurrent, changed, close, scope, update,
                    savingState, confirmDiscardState, nameState, colorState, bioState, failedState)) { invoke() }
            }
        }
    }
}
