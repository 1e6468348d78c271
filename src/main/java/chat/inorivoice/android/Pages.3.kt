/*
 * Shows a profile bottom sheet with a block confirmation and a close-conversation dialog, all
 * driven by Compose state remembered in ProfileSheetContent and read or written through small
 * helper functions. Each action first checks that both the message surface and the caller's
 * selection are still current, so a stale sheet neither dismisses nor changes anything.
 * profileSheetAct sends a server mutation for the shown user from a coroutine and blocks repeat
 * taps with busy flags. On success it runs the callback, deactivates the surface and closes the
 * sheet; errors become a failure message, and cancellation is rethrown.
 */
package chat.inorivoice.android

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Profile bottom sheet, together with its block confirmation and its
 * close-conversation dialog.
 */
@Composable
internal fun ProfileSheetContent(
    model: InoriModel,
    profile: JSONObject,
    surface: MessageCollectionSurface,
    selectionCurrent: () -> Boolean,
    close: () -> Unit
) {
    // This scope belongs to the composition, so coroutines started by sheet actions are cancelled
    // when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val draft = remember {
        mutableStateOf("")
    }
    val busy = remember {
        mutableStateOf(false)
    }
    val failure = remember {
        mutableStateOf("")
    }
    val expanded = remember {
        mutableStateOf(false)
    }
    val showBlockConfirm = remember {
        mutableStateOf(false)
    }
    // A non-null value holds the conversation whose close dialog is open. While it is set,
    // dismissing the sheet and starting another action are both ignored.
    val closingConversation = remember {
        mutableStateOf<JSONObject?>(null)
    }
    val scrollState = rememberScrollState()
    // The lambda is rebuilt only when surface, selectionCurrent or close change identity, so the
    // dialog is not handed a new callback on every recomposition.
    val onDismiss = remember(surface, selectionCurrent, close) {
        { profileSheetDismiss(surface, close, selectionCurrent, closingConversation) }
    }
    BottomSurfaceDialog(
        onDismissRequest = onDismiss
    ) {
        // Every piece of remembered state is passed down, so the body and the dialogs below read
        // and write the same instances.
        with(ProfileSheetContentBody(scrollState, model, surface, selectionCurrent, close, closingConversation, busy, profile, scope, context, draft, expanded, failure, showBlockConfirm)) { Content() }
    }
    // The confirmation appears only while its flag is set and the sheet is still current. If the
    // surface or selection stops being current, the dialog disappears even though the flag stays
    // true.
    if (profileSheetShowBlockConfirm(showBlockConfirm) && profileSheetCurrent(surface, selectionCurrent)) {
        FixedConfirmationDialog(
            title = model.t("\u5c4f\u853d " + s(profile, "name") + "\uff1f", "Block " + s(profile, "name") + "?"),
            onDismissRequest = remember {
                { setProfileSheetShowBlockConfirm(showBlockConfirm, false) }
            },
            actions = {
                profileSheetConfirmButtons(surface, selectionCurrent, scope, model, profile, close, showBlockConfirm, busy, closingConversation, expanded, failure)
            }
        ) {
            Text(
                text = model.t(
                    "\u5c4f\u853d\u4f1a\u89e3\u9664\u597d\u53cb\u5173\u7cfb\uff0c\u5e76\u963b\u6b62\u79c1\u4fe1\u548c\u597d\u53cb\u7533\u8bf7\u3002\u670d\u52a1\u5668\u91cc\u7684\u6d88\u606f\u4ecd\u53ef\u80fd\u53ef\u89c1\u3002",
                    "Blocking removes the friendship and prevents direct messages and friend requests. Messages in shared servers may remain visible."
                )
            )
        }
    }
    // The close-conversation dialog is composed only while a conversation is stored in the state.
    profileSheetClosingConversation(closingConversation)?.let { conversation ->
        val onCheck = remember(surface, selectionCurrent, conversation) {
            { profileSheetCloseConversationCheck(conversation, surface, selectionCurrent, closingConversation) }
        }
        // Closing from this dialog deactivates the surface before calling close, which matches the
        // success path in profileSheetAct.
        val onClose = remember(surface, close) {
            {
                surface.setActive(false)
                close()
            }
        }
        val onOther = remember(surface, selectionCurrent, conversation) {
            { profileSheetCloseConversationDone(conversation, surface, selectionCurrent, closingConversation) }
        }
        CloseConversationDialog(model, conversation, onCheck, onClose, onOther)
    }
}

private fun profileSheetDraft(state: MutableState<String>): String {
    return state.value
}

private fun profileSheetBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setProfileSheetBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun profileSheetFailure(state: MutableState<String>): String {
    return state.value
}

private fun profileSheetExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setProfileSheetExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun profileSheetShowBlockConfirm(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setProfileSheetShowBlockConfirm(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun profileSheetClosingConversation(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

/**
 * Both conditions must hold. A sheet whose surface is still current is treated as stale once
 * selectionCurrent returns false.
 */
private fun profileSheetCurrent(surface: MessageCollectionSurface, selectionCurrent: () -> Boolean): Boolean {
    return surface.current() && selectionCurrent()
}

/**
 * Dismisses the sheet, unless it is no longer current or the
 * close-conversation confirmation is open.
 */
private fun profileSheetDismiss(
    surface: MessageCollectionSurface,
    close: () -> Unit,
    selectionCurrent: () -> Boolean,
    state: MutableState<JSONObject?>
) {
    if (profileSheetCurrent(surface, selectionCurrent) && profileSheetClosingConversation(state) == null) {
        surface.dismiss(close)
    }
}

internal fun profileSheetAct(
    scope: CoroutineScope,
    surface: MessageCollectionSurface,
    selectionCurrent: () -> Boolean,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    closing: MutableState<JSONObject?>,
    failure: MutableState<String>,
    model: InoriModel,
    profile: JSONObject,
    close: () -> Unit,
    route: String,
    after: (JSONObject?) -> Unit
) {
    // An action starts only when the sheet is current, nothing is busy, the loading flag is clear
    // and no close dialog is open. A second tap while a request is in flight therefore does
    // nothing.
    if (profileSheetCurrent(surface, selectionCurrent) && !profileSheetBusy(busy) && !profileSheetExpanded(loading) && profileSheetClosingConversation(closing) == null) {
        // Busy is set and the old failure cleared synchronously, before launch, so the guard above
        // blocks re-entry immediately.
        setProfileSheetBusy(busy, true)
        setProfileSheetFailure(failure, "")
        scope.launch {
            try {
                // The sheet may have gone stale between launch and this point, so the check is
                // repeated and the request is skipped if it has.
                if (!profileSheetCurrent(surface, selectionCurrent)) {
                    return@launch
                }
                val result = model.rpc.mutate(route, obj("userId" to id(profile)))
                // This check runs again after the suspending call, so a result that arrives after
                // the sheet went stale is dropped without running after or close.
                if (!profileSheetCurrent(surface, selectionCurrent)) {
                    return@launch
                }
                after(result as? JSONObject)
                surface.setActive(false)
                close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure is shown only if the sheet is still current.
                if (profileSheetCurrent(surface, selectionCurrent)) {
                    setProfileSheetFailure(failure, failureText(model, e))
                }
            } finally {
                // Busy is cleared only on a current sheet. A stale sheet keeps busy true, so it
                // stays locked against further actions.
                if (profileSheetCurrent(surface, selectionCurrent)) {
                    setProfileSheetBusy(busy, false)
                }
            }
        }
    }
}

private fun setProfileSheetFailure(state: MutableState<String>, value: String) {
    state.value = value
}

/** The close-conversation dialog counts only while it is the open one on a current sheet. */
private fun profileSheetCloseConversationCheck(
    conversation: JSONObject, surface: MessageCollectionSurface, selectionCurrent: () -> Boolean, state: MutableState<JSONObject?>,
) = profileSheetCurrent(surface, selectionCurrent) && profileSheetClosingConversation(state) === conversation

/** Leaves the close-conversation dialog open no longer, keeping the sheet. */
private fun profileSheetCloseConversationDone(
    conversation: JSONObject, surface: MessageCollectionSurface, selectionCurrent: () -> Boolean, state: MutableState<JSONObject?>,
) {
    if (profileSheetCloseConversationCheck(conversation, surface, selectionCurrent, state)) state.value = null
}

/** The block confirmation's buttons: keep, or block the shown user and close the sheet. */
@Composable
private fun profileSheetConfirmButtons(
    surface: MessageCollectionSurface, selectionCurrent: () -> Boolean, scope: CoroutineScope, model: InoriModel, profile: JSONObject,
    close: () -> Unit, showBlockConfirm: MutableState<Boolean>, busy: MutableState<Boolean>, closing: MutableState<JSONObject?>,
    loading: MutableState<Boolean>, failure: MutableState<String>,
) {
    TextButton({ setProfileSheetShowBlockConfirm(showBlockConfirm, false) }) { Text(model.t("取消", "Cancel")) }
    Button({
        setProfileSheetShowBlockConfirm(showBlockConfirm, false)
        profileSheetAct(scope, surface, selectionCurrent, busy, loading, closing, failure, model, profile, close, "relationships.block") { }
    }) { Text(model.t("屏蔽", "Block")) }
}

/** Asks before closing a conversation; closing takes it off the list and closes the sheet. */
@Composable
internal fun CloseConversationDialog(model: InoriModel, conversation: JSONObject, current: () -> Boolean, closed: () -> Unit, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf("") }
    FixedConfirmationDialog(model.t("关闭会话？", "Close conversation?"), { if (!busy.value) dismiss() }, {
        TextButton(dismiss, enabled = !busy.value) { Text(model.t("取消", "Cancel")) }
        Button({
            if (current() && !busy.value) {
                busy.value = true
                failure.value = ""
                scope.launch {
                    try {
                        model.archiveConversation(conversation)
                        if (current()) closed()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (current()) failure.value = failureText(model, e)
                    } finally {
                        busy.value = false
                    }
                }
            }
        }, enabled = !busy.value) { Text(model.t("关闭会话", "Close conversation")) }
    }) {
        Text(model.t("会话会从列表中移除，聊天记录仍会保留。", "The conversation leaves your list; its messages are kept."))
        if (failure.value.isNotEmpty()) Text(failure.value, color = MaterialTheme.colorScheme.error)
    }
}
