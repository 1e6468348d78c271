/*
 * Lays out the profile editor's two action buttons in a flow row: a text button that runs the
 * discard action and a filled button that runs the save action. Both buttons are disabled while
 * saving.value is true. The cancel button carries cancelFocus, so other code can move focus onto
 * it.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * changed is a plain Boolean fixed for this instance, while the MutableState fields are read on
 * each composition, so the enabled flags follow edits to name, color and saving.
 */
internal class ProfileEditorFlowRowContent(
    private val cancelFocus: FocusRequester,
    private val surface: MessageCollectionSurface,
    private val owner: Int,
    private val model: InoriModel,
    private val stillCurrent: () -> Boolean,
    private val changed: Boolean,
    private val close: () -> Unit,
    private val scope: CoroutineScope,
    private val update: suspend (JSONObject) -> Unit,
    private val saving: MutableState<Boolean>,
    private val confirmDiscard: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val color: MutableState<String>,
    private val bio: MutableState<String>,
    private val failed: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        TextButton(
            onClick = ProfileEditorDiscardAction(changed, surface, close, owner, model, stillCurrent, saving, confirmDiscard),
            modifier = Modifier.focusRequester(cancelFocus),
            enabled = !saving.value,
        ) {
            ProfileEditorCancelLabel(model)
        }
        // For example, with saving false, changed true, name "Ann" and color "#1A2b3C", the button
        // is enabled. "#1A2b3" or "1A2b3C" keeps it disabled, because String.matches must cover
        // the whole text, and so does a name made only of spaces.
        Button(
            onClick = ProfileEditorSaveAction(
                changed = changed,
                scope = scope,
                surface = surface,
                owner = owner,
                model = model,
                stillCurrent = stillCurrent,
                saving = saving,
                name = name,
                color = color,
                bio = bio,
                failed = failed,
                update = update,
                close = close,
            ),
            // Saving needs a change, a non-blank name and a #RRGGBB color.
            enabled = !saving.value && changed && name.value.isNotBlank() && color.value.matches(Regex("#[0-9a-fA-F]{6}")),
        ) {
            ProfileEditorSaveLabel(model)
        }
    }
}
