/*
 * Labels the load-more button from the shared loading flag, which loadMorePosts resets, showing
 * either a loading text or the prompt.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.LoadMoreLabel(model: InoriModel, loadingMore: MutableState<Boolean>) {
  Text(
    if (loadingMore.value) model.t("正在加载…", "Loading…") else model.t("加载更多帖子", "Load more posts"),
  )
}
