/*
 * Runs the profile sheet's relationship action and renders its action rows. profileRelationship
 * sends the change, refreshes social data and closes the sheet, checking after each suspension
 * that the selection is still current before writing state. All UI state arrives as MutableState
 * holders and is read or written through accessor helpers.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * Sends the relationship change for the shown user (unless it was already committed), then
 * refreshes social data and closes the sheet. State is only touched while the selection is current.
 */
internal fun profileRelationship(
    scope: CoroutineScope, surface: MessageCollectionSurface, selectionCurrent: () -> Boolean, busy: MutableState<Boolean>,
    blocked: MutableState<Boolean>, selectedUser: MutableState<JSONObject?>, committed: MutableState<Boolean>, failure: MutableState<String>, model: InoriModel,
    user: JSONObject, close: () -> Unit, route: String?
) {
    // Exits when a user is selected, when busy or blocked, or when route and commit state
    // disagree. A route is accepted only before the commit; a null route is accepted only after
    // it, as a retry that skips straight to the refresh.
    if (!isCurrent(surface, selectionCurrent) || isBusy(busy) || isBlocked(blocked) || getSelectedUser(selectedUser) != null || (isCommitted(committed) && route != null) || (!isCommitted(committed) && route == null)) return
    // Busy is set before launching, so a second tap is rejected by the guard until the finally
    // block clears it.
    setBusy(busy, true); setFailure(failure, ""); scope.launch {
        try {
            if (!isCurrent(surface, selectionCurrent)) return@launch
            try {
                if (!isCommitted(committed)) {
                    model.rpc.mutate("relationships.$route", obj("userId" to id(user)))
                    if (!isCurrent(surface, selectionCurrent)) return@launch
                    // Marked committed right after the mutation, so a later retry after a failed
                    // refresh does not send the relationship change again.
                    setCommitted(committed, true)
                }
                model.refreshSocial { isCurrent(surface, selectionCurrent) }
                if (isCurrent(surface, selectionCurrent)) { surface.setActive(false); close() }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a failure message.
                throw error
            } catch (error: Exception) {
                // If the mutation already went through, only the refresh failed, so the user is
                // asked to retry instead of being shown the raw error.
                if (isCurrent(surface, selectionCurrent)) setFailure(failure, if (isCommitted(committed)) model.t("修改已保存，刷新失败。请重试完成。", "Changes were saved, but refresh failed. Retry to finish.") else failureText(model, error))
            }
        } finally { if (isCurrent(surface, selectionCurrent)) setBusy(busy, false) }
    }
}

/**
 * Uses identity (===), so an equal but different JSONObject does not match.
 */
private fun userMatches(user: JSONObject, surface: MessageCollectionSurface, function: () -> Boolean, state: MutableState<JSONObject?>) =
    isCurrent(surface, function) && getSelectedUser(state) === user

private fun clearUserIfMatches(user: JSONObject, surface: MessageCollectionSurface, function: () -> Boolean, state: MutableState<JSONObject?>) {
    // Clears only if that same instance is still selected, so a newer selection survives.
    if (isCurrent(surface, function) && getSelectedUser(state) === user) setSelectedUser(state, null)
}

@Composable
internal fun ProfileAction(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled row draws its label at 0.38 alpha and also ignores clicks.
    ListItem(
        headlineContent = { Text(label, color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)) },
        leadingContent = { Icon(icon, null) },
        modifier = Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    )
}

private fun isCurrent(surface: MessageCollectionSurface, selectionCurrent: () -> Boolean) = surface.current() && selectionCurrent()

private fun isBlocked(state: MutableState<Boolean>) = state.value

private fun getSelectedUser(state: MutableState<JSONObject?>) = state.value

private fun setSelectedUser(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun isCommitted(state: MutableState<Boolean>) = state.value

private fun setCommitted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFailure(state: MutableState<String>, value: String) {
    state.value = value
}
