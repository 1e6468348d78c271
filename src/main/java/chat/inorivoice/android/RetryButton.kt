/*
 * Renders a retry button inside a lazy list item. When tapped, it launches a coroutine in the
 * given scope that reloads the recent-logins dialog through reloadRecentLogins, passing along
 * every state holder. The button is disabled while busy is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class RetryButton(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean,
    private val model: InoriModel,
    private val requestRevision: MutableState<Long>,
    private val failed: MutableState<Boolean>,
    private val denied: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
    private val revealed: MutableState<Set<Int>>,
    private val next: MutableState<Int?>,
    private val user: JSONObject,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading busy.value during composition subscribes this button to it, so the enabled flag
        // updates whenever busy changes.
        val enabled = !busy.value
        // The remember keys are the state holder objects, not their values. The lambda reads
        // current values only when it runs, so it needs rebuilding only when a holder itself is
        // replaced.
        val onClick: () -> Unit =
            remember(
                scope,
                busy,
                surface,
                stillCurrent,
                model,
                requestRevision,
                failed,
                denied,
                loaded,
                rows,
                revealed,
                next,
                user,
            ) { { scope.launch { reloadRecentLogins(user, model, busy, surface, stillCurrent, requestRevision, failed, denied, loaded, rows, revealed, next) } } }
        TextButton(onClick = onClick, enabled = enabled) { retryLabel(model) }
    }
}
