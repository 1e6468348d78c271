/*
 * Runs the save step of the channel permission dialog: it saves the input unless the request is
 * already committed, then refreshes and closes. Every UI update is guarded by a check that the
 * content is still current.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun channelPermissionSaveAction(
    state: ChannelPermissionRequest,
    input: JSONObject,
    surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean,
    model: InoriModel,
    channel: JSONObject,
    close: () -> Unit,
    refreshFailed: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
) {
    try {
        // Stops early without saving if the dialog's content is no longer current.
        if (!channelPermissionsContentCurrent(surface, stillCurrent, model, channel)) {
            return
        }
        // A committed request is not saved again, so only the refresh and close run.
        if (!state.committed) {
            if (!state.save(input)) {
                return
            }
        }
        channelPermissionsRefreshAndClose(model, surface, close, stillCurrent, channel, refreshFailed)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than being shown as a refresh
        // failure.
        throw error
    } catch (error: Exception) {
        if (channelPermissionsContentCurrent(surface, stillCurrent, model, channel)) {
            refreshFailed.value = true
        }
    } finally {
        // Runs on success, failure and early return.
        if (channelPermissionsContentCurrent(surface, stillCurrent, model, channel)) {
            submitting.value = false
        }
    }
}
