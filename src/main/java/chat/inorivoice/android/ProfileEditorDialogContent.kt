/*
 * Builds the profile editor dialog body: a focus effect keyed on the discard-confirmation flag,
 * then a full-width box that hosts the editor content. Every state holder and callback is passed
 * through unchanged. The effect and the content therefore share the same saving, name, bio, color,
 * failed and confirmDiscard states.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * restoreEditorFocus reaches only the restore-focus effect, and previewUser reaches only the box
 * content.
 */
internal class ProfileEditorDialogContent(
    private val surface: MessageCollectionSurface,
    private val owner: Int,
    private val model: InoriModel,
    private val stillCurrent: () -> Boolean,
    private val confirmDiscard: MutableState<Boolean>,
    private val cancelFocus: FocusRequester,
    private val restoreEditorFocus: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val previewUser: JSONObject,
    private val changed: Boolean,
    private val name: MutableState<String>,
    private val bio: MutableState<String>,
    private val color: MutableState<String>,
    private val failed: MutableState<Boolean>,
    private val close: () -> Unit,
    private val scope: CoroutineScope,
    private val update: suspend (JSONObject) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Keyed on confirmDiscard.value, the effect runs on first composition. It restarts
        // whenever the confirmation flag flips, and the restart cancels any run still in progress.
        LaunchedEffect(confirmDiscard.value) {
            ProfileEditorRestoreFocusEffect(
                cancelFocus = cancelFocus,
                confirmDiscard = confirmDiscard,
                restoreEditorFocus = restoreEditorFocus,
                surface = surface,
                owner = owner,
                model = model,
                stillCurrent = stillCurrent,
                saving = saving,
            )
        }
        // heightIn sets only a 650dp maximum and no minimum. Because padding comes after the size
        // limits, the 20dp sits inside the capped area, which leaves the content at most 610dp of
        // height.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
                .padding(20.dp),
        ) {
            ProfileEditorBoxContent(
                model = model,
                previewUser = previewUser,
                changed = changed,
                surface = surface,
                owner = owner,
                stillCurrent = stillCurrent,
                nameState = name,
                savingState = saving,
                bioState = bio,
                colorState = color,
                failedState = failed,
                cancelFocus = cancelFocus,
                close = close,
                scope = scope,
                update = update,
                confirmDiscardState = confirmDiscard,
            )
        }
    }
}
