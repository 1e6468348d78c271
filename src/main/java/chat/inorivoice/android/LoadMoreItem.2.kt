/*
 * Draws a lazy-list button that loads more entries: a click sets the shared loadingMore flag to
 * true, then launches loadMoreTask in the given coroutine scope, and the button stays disabled
 * while the flag is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadMorePostsItem(
    private val loadingMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val model: InoriModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val blocked = loadingMore.value
        // Remembered per flag state, scope and model, so the click handler is rebuilt only when
        // one of them changes.
        val className: () -> Unit = remember(
            loadingMore,
            this.scope,
            model
        ) {
            { loadingMore.value = true; this.scope.launch(block = loadMoreTask(model, loadingMore)) }
        }
        TextButton(
            className,
            enabled = !blocked,
            content = loadMoreContent(model, loadingMore)
        )
    }
}

private fun loadMoreTask(model: InoriModel, loadingMore: MutableState<Boolean>): suspend CoroutineScope.() -> Unit =
    { loadMorePosts(model, loadingMore) }

private fun loadMoreContent(model: InoriModel, loadingMore: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { LoadMoreLabel(model, loadingMore) }
