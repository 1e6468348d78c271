/*
 * Renders the expiration picker for a custom status as a scrollable column of buttons, and each
 * button writes into MutableState holders that the caller passes in. Preset buttons store a minute
 * count. The clear button stores null. The last button only leaves choosing mode. All of them set
 * choosing to false, and every handler first checks surface.current() and that busy is false, so
 * taps do nothing while busy is set. When restoreExpirationFocus is set, focus moves to the last
 * button on entry.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: the caller owns every MutableState here and observes the writes made
 * by the handlers.
 */
private class CustomStatusFieldsDialogContent(
    private val surface: MessageCollectionSurface,
    private val restoreExpirationFocus: MutableState<Boolean>,
    private val model: InoriModel,
    private val busy: MutableState<Boolean>,
    private val minutes: MutableState<Int?>,
    private val durationChanged: MutableState<Boolean>,
    private val choosing: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
            val customButtonFocusRequester = remember { FocusRequester() }
            // Because the effect is keyed on Unit, it runs once each time this content enters
            // composition, not on every recomposition.
            LaunchedEffect(Unit) {
                if (restoreExpirationFocus.value && surface.current()) {
                    // Waiting one frame lets the button that carries the requester attach first,
                    // because calling requestFocus before that would fail.
                    withFrameNanos { }
                    customButtonFocusRequester.requestFocus()
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(model.t("状态到期时间", "Clear status after"), style = MaterialTheme.typography.titleLarge)
                // For example, tapping the 240 button stores 240 in minutes, sets durationChanged
                // to true and ends choosing.
                listOf(30, 60, 240, 1440).forEach { value ->
                    val selectExpiration = remember(surface, value) {
                        { if (surface.current() && !busy.value) { minutes.value = value; durationChanged.value = true; choosing.value = false } }
                    }
                    TextButton(
                        onClick = selectExpiration,
                        modifier = Modifier.fillMaxWidth(),
                    ) { CustomStatusMinuteLabel(model, value) }
                }
                // A null minutes value means no expiration, and durationChanged is still set, so
                // the change is recorded even though the value is null.
                val clearExpiration = remember(surface) {
                    { if (surface.current() && !busy.value) { minutes.value = null; durationChanged.value = true; choosing.value = false } }
                }
                TextButton(
                    onClick = clearExpiration,
                    modifier = Modifier.fillMaxWidth(),
                ) { CustomStatusClearLabel(model) }
                // Leaves minutes and durationChanged untouched and only ends choosing mode.
                val finishChoosing = remember(surface) { { if (surface.current() && !busy.value) choosing.value = false } }
                TextButton(
                    onClick = finishChoosing,
                    modifier = Modifier.fillMaxWidth().focusRequester(customButtonFocusRequester),
                ) { CustomStatusCustomLabel(model) }
            }
    }
}
