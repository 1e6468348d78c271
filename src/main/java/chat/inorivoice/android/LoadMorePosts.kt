/*
 * Loads more messages and clears the loading flag in finally, even if the load throws or is
 * cancelled.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

internal suspend fun loadMorePosts(model: InoriModel, loadingMore: MutableState<Boolean>) {
  try {
    model.loadMessages(true)
  } finally {
    loadingMore.value = false
  }
}
