/*
 * Packages a fresh load of a user's recent logins as a suspend block that can be launched in a
 * coroutine. It forwards the dialog's shared states, including busy, failed, denied, loaded, rows,
 * revealed and the next marker, to recentLoginsDialogLoad, which receives and can update the same
 * state objects the dialog's other pieces read.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class LoadRecentLogins(
    private val user: JSONObject,
    private val model: InoriModel,
    private val busy: MutableState<Boolean>,
    private val surface: MessageCollectionSurface?,
    private val stillCurrent: () -> Boolean,
    private val requestRevision: MutableState<Long>,
    private val failed: MutableState<Boolean>,
    private val denied: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
    private val revealed: MutableState<Set<Int>>,
    private val next: MutableState<Int?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only reset = true is fixed here, and the coroutine receiver is not passed on; every
        // other argument comes unchanged from the constructor.
        recentLoginsDialogLoad(
            user,
            model,
            busy,
            surface,
            stillCurrent,
            requestRevision,
            failed,
            denied,
            loaded,
            rows,
            revealed,
            next,
            reset = true
        )
    }
}
