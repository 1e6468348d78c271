/*
 * Draws the closing row of a forward sheet as a lazy list item: a full-width busy bar while
 * state.busy is true, then a wrapping row holding a Forward button and a dismiss button. Every
 * click first checks current(surface, stillCurrent) and does nothing if it returns false. Forward
 * launches submitForward in the given scope. Dismiss passes close to surface.dismiss and is
 * blocked while state.busy is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When complete is true, only the dismiss button is shown and it is labelled Done instead of
 * Cancel. canSubmit only enables or disables the Forward button; it never hides it.
 */
internal class ForwardFlowItem(
    private val model: InoriModel,
    private val state: ForwardState,
    private val complete: Boolean,
    private val close: () -> Unit,
    private val scope: CoroutineScope,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean,
    private val canSubmit: Boolean
) {
    @Composable
    fun LazyItemScope.Content() {
        if (state.busy) {
            BusyBar(Modifier.fillMaxWidth())
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (!complete) {
                // The remember keys are every value the lambda captures, so a change to any of
                // them produces a new lambda instead of one holding old references.
                val submit = remember(surface, stillCurrent, scope, model, state) {
                    {
                        // Only start forwarding while this sheet is still the current surface.
                        if (current(surface, stillCurrent)) {
                            scope.launch {
                                submitForward(model, state, surface, stillCurrent)
                            }
                        }
                    }
                }
                Button(onClick = submit, enabled = canSubmit) {
                    Text(if (state.busy) model.t("\u8f6c\u53d1\u4e2d\u2026", "Forwarding\u2026") else model.t("\u8f6c\u53d1", "Forward"))
                }
            }
            val dismiss = remember(surface, stillCurrent, state, close) {
                {
                    // Busy is checked again at click time as well as through the enabled flag, so
                    // a click cannot close the sheet while forwarding is running.
                    if (current(surface, stillCurrent) && !state.busy) {
                        surface.dismiss(close)
                    }
                }
            }
            TextButton(onClick = dismiss, enabled = !state.busy) {
                Text(if (complete) model.t("\u5b8c\u6210", "Done") else model.t("\u53d6\u6d88", "Cancel"))
            }
        }
    }
}
