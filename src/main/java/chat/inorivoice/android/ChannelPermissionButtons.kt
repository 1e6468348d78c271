/*
 * Shows the cancel and confirm buttons for a category sync choice. Confirm rechecks the dialog,
 * clears the choice, sets submitting and launches setCategorySync in scope. On success it
 * refreshes and closes. On error, refreshFailed is set only while the dialog is still current, and
 * submitting is reset whenever the coroutine ends.
 */
package chat.inorivoice.android

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable internal fun ChannelPermissionButtons(
  saving: Boolean,
  expected: Int,
  categoryId: Int,
  surface: MessageCollectionSurface,
  stillCurrent: () -> Boolean,
  model: InoriModel,
  ch: JSONObject,
  next: Boolean,
  request: ChannelPermissionRequest,
  scope: CoroutineScope,
  close: () -> Unit,
  syncConfirmation: MutableState<Pair<Int, Boolean>?>,
  submitting: MutableState<Boolean>,
  refreshFailed: MutableState<Boolean>,
) {
  TextButton({ syncConfirmation.value = null }) { ChannelPermissionCancelText(model) }
  Button({
    // Ignore the click when the dialog is stale or the confirmed choice no longer matches the request.
    if (!channelPermissionsContentCurrent(surface, stillCurrent, model, ch) || saving || syncConfirmation.value != Pair(expected, next) || expected != id(request.data, "categoryId")) return@Button
    // Clearing first makes a repeated click fail the Pair check above.
    syncConfirmation.value = null
    submitting.value = true
    refreshFailed.value = false
    scope.launch {
      try {
        // A false result leaves the dialog open without refreshing.
        if (request.setCategorySync(expected, next)) channelPermissionsRefreshAndClose(model, surface, close, stillCurrent, ch, refreshFailed)
      } catch (e: CancellationException) {
        // Rethrown so that cancelling the scope is not reported as a refresh failure.
        throw e
      } catch (e: Exception) {
        if (channelPermissionsContentCurrent(surface, stillCurrent, model, ch)) refreshFailed.value = true
      } finally {
        submitting.value = false
      }
    }
  }, enabled = !saving && expected == categoryId) { Text(model.t("确认", "Confirm")) }
}
