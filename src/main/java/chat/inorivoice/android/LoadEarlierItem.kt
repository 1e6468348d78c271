/*
 * Renders a button that loads older channel messages, followed by any channel load error. A click
 * sets loadingEarlier to true and then launches loadEarlierMessages in historyScope. The button
 * stays disabled while that flag is true. The error text appears only when the model is not
 * detached and has no jump retry to offer.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.LoadEarlierItem(
    loadingEarlier: MutableState<Boolean>,
    historyScope: CoroutineScope,
    model: InoriModel,
) {
    // Keying remember on all three inputs keeps one lambda across recompositions and builds a new
    // one only when an input changes.
    val onClick = remember(loadingEarlier, historyScope, model) {
        {
            // The flag is set before the coroutine launches, so the next recomposition disables
            // the button even if loading has not begun yet.
            loadingEarlier.value = true
            historyScope.launch { chatPageLoadEarlier(model, loadingEarlier) }
            Unit
        }
    }
    TextButton(onClick = onClick, enabled = !loadingEarlier.value) {
        ChatPageLoadEarlierLabel(model, loadingEarlier)
    }
    // A non-empty error stays hidden when messages are detached or a message jump can be retried.
    if (
        model.channelLoadError.isNotEmpty() &&
        !model.messagesDetached &&
        !model.canRetryMessageJump
    ) {
        Text(
            text = model.displayFeedback(model.channelLoadError),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
