/*
 * Wraps friendsContentRefresh as a no-argument click handler. It holds the coroutine scope,
 * surface, model and the three refresh state flags, and passes them through unchanged on every
 * call.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshAction(
    private val scope: CoroutineScope,
    private val surface: MessageCollectionSurface,
    private val m: InoriModel,
    private val refreshLoading: MutableState<Boolean>,
    private val refreshFailed: MutableState<Boolean>,
    private val didLoad: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        friendsContentRefresh(scope, surface, m, refreshLoading, refreshFailed, didLoad)
    }
}
