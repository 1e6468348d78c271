/*
 * The own profile's editor dialog and the password change sheet. ProfileEditor keeps the name,
 * signature and colour drafts against the editor's surface, saves them with users.updateProfile
 * and asks before dropping changes. PasswordChangeSheet keeps a PasswordChangeState that sends
 * users.changePassword. A null surface makes each remember its own; stillCurrent is the opener's
 * check, and close tells the opener the dialog is gone.
 */
package chat.inorivoice.android

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import org.json.JSONObject

/**
 * The drafts are remembered with own as the key, so a new surface starts fresh drafts taken from
 * the user record at that moment. While the same surface stays, the drafts survive recomposition
 * even when the user record changes.
 */
@Composable
internal fun ProfileEditor(m: InoriModel, surface: MessageCollectionSurface?, stillCurrent: () -> Boolean, close: () -> Unit) {
    val owner = m.ownId
    // With no surface passed in, the editor remembers one keyed by the own user id, so both the
    // drafts and the dismissal go through that surface.
    val own = surface ?: rememberMessageCollectionSurface(m, "profile-editor-dialog:$owner")
    val user = m.user(owner)
    // An empty stored colour falls back to "#BCA0DE", the first palette swatch. A user with no
    // colour who leaves the fallback untouched therefore counts as unchanged.
    val initialColor = user.s("profileColor").ifEmpty { "#BCA0DE" }
    val name = remember(own) { mutableStateOf(user.s("name")) }
    val bio = remember(own) { mutableStateOf(user.s("bio")) }
    val color = remember(own) { mutableStateOf(initialColor) }
    val saving = remember(own) { mutableStateOf(false) }
    val failed = remember(own) { mutableStateOf(false) }
    val confirmDiscard = remember(own) { mutableStateOf(false) }
    val restoreFocus = remember(own) { mutableStateOf(false) }
    val cancelFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // This is recomputed on each composition against the current user record, not against the
    // seeded values. It is false only when all three drafts equal the record; the colour is
    // compared with the fallback from above.
    val changed = name.value != user.s("name") || bio.value != user.s("bio") || color.value != initialColor
    // The user is copied through toString and a new JSONObject, so the puts change only the copy
    // and never the model's object.
    val preview = JSONObject(user.toString()).put("name", name.value).put("bio", bio.value).put("profileColor", color.value)
    val finish = { own.dismiss(close) }
    // The trailing lambda is the update the save action awaits. refreshSocial runs only if the
    // mutate call returns without throwing.
    val content = ProfileEditorDialogContent(
        own, owner, m, stillCurrent, confirmDiscard, cancelFocus, restoreFocus, saving, preview, changed, name, bio, color, failed, finish, scope,
    ) { input ->
        m.rpc.mutate("users.updateProfile", input)
        m.refreshSocial()
    }
    // Closing the dialog from outside is ignored while a save runs. With unsaved changes it raises
    // the discard question instead of closing.
    FixedSurfaceDialog({ if (!saving.value) { if (changed) confirmDiscard.value = true else finish() } }) { with(content) { invoke() } }
    if (confirmDiscard.value) {
        // Keep editing sets restoreFocus, so ProfileEditorRestoreFocusEffect can move focus back
        // to Cancel once the question is gone.
        val keep = { confirmDiscard.value = false; restoreFocus.value = true }
        FixedConfirmationDialog(m.t("放弃更改？", "Discard changes?"), keep, {
            TextButton(keep) { Text(m.t("继续编辑", "Keep editing")) }
            // The question is cleared before finish, so it is not left set if the dialog stays
            // composed.
            Button({ confirmDiscard.value = false; finish() }) { Text(m.t("放弃", "Discard")) }
        }) { Text(m.t("未保存的资料更改将会丢失。", "Your unsaved profile changes will be lost.")) }
    }
}

@Composable
internal fun PasswordChangeSheet(m: InoriModel, surface: MessageCollectionSurface?, stillCurrent: () -> Boolean, close: () -> Unit) {
    val own = surface ?: rememberMessageCollectionSurface(m, "password-change:${m.ownId}")
    val scope = rememberCoroutineScope()
    // The state receives a currency check that reads own.current(stillCurrent) again on each call,
    // plus the sender for the new password input. Both are remembered per surface.
    val state = remember(own) { PasswordChangeState({ own.current(stillCurrent) }) { m.rpc.mutate("users.changePassword", it) } }
    // Keyed on state, the disposable is set up again for a new state and disposed when the sheet
    // leaves composition.
    DisposableEffect(state) { PasswordChangeStateDisposable(state) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Outside dismissal does nothing once the surface is no longer current or while the state is
    // busy.
    FixedSurfaceDialog({ if (own.current(stillCurrent) && !state.busy) own.dismiss(close) }) {
        PasswordChangeSheetContent(m, state, own, stillCurrent, scope, keyboard, close, focus)
    }
}
