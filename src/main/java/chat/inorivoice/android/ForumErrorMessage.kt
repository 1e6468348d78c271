/*
 * Shows the current channel load error in the theme's error color, after the model turns it into
 * user-facing text.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ForumErrorMessage(model: InoriModel) {
  Text(displayFeedback(model, model.channelLoadError), color = MaterialTheme.colorScheme.error)
}
