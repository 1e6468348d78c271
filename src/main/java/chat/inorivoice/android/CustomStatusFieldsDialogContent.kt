/*
 * Renders the expiration picker for a custom status as a scrollable column of buttons, and each
 * button writes into MutableState holders that the caller passes in. Preset buttons store a minute
 * count. The clear button stores null. The last button only leaves choosing mode. All of them set
 * choosing to false, and every handler first checks surface.current() and that busy is false, so
 * taps do nothing while busy is set. When restoreExpirationFocus is set, focus moves to the last
 * button on entry. CustomStatusExpirationPicker hosts it for the editor, and
 * customStatusExpirationTitle names the chosen expiry.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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

@Composable
private fun CustomStatusMinuteLabel(model: InoriModel, minutes: Int) = Text(
    when {
        minutes < 60 -> model.t("$minutes 分钟", "$minutes minutes")
        minutes < 1_440 -> model.t("${minutes / 60} 小时", if (minutes == 60) "1 hour" else "${minutes / 60} hours")
        else -> model.t("${minutes / 1_440} 天", if (minutes == 1_440) "1 day" else "${minutes / 1_440} days")
    },
)

@Composable
private fun CustomStatusClearLabel(model: InoriModel) = Text(model.t("不自动清除", "Don't clear"))

@Composable
private fun CustomStatusCustomLabel(model: InoriModel) = Text(model.t("保持不变", "Keep as is"))

/**
 * The expiration picker over the editor's draft values: the choice of the fields above is handed
 * to select, and leaving without one calls close.
 */
@Composable
internal fun ColumnScope.CustomStatusExpirationPicker(
    collectionSurface: MessageCollectionSurface, restoreFocus: Boolean, model: InoriModel, busy: Boolean,
    selectedExpirationMinutes: Int?, expirationChanged: Boolean, close: () -> Unit, select: (Int?) -> Unit,
) {
    val busyState = remember { mutableStateOf(busy) }.apply { value = busy }
    val minutes = remember { mutableStateOf(selectedExpirationMinutes) }
    // Starts unchanged here, so only a choice made in this picker is handed on.
    val chosen = remember { mutableStateOf(false) }
    val choosing = remember { mutableStateOf(true) }
    LaunchedEffect(choosing.value) { if (!choosing.value) if (chosen.value) select(minutes.value) else close() }
    val fields = CustomStatusFieldsDialogContent(collectionSurface, remember { mutableStateOf(restoreFocus) }, model, busyState, minutes, chosen, choosing)
    with(fields) { this@CustomStatusExpirationPicker.invoke() }
}

/** The expiration button's text: the draft choice when changed, else the stored expiry. */
internal fun customStatusExpirationTitle(original: JSONObject?, t: (String, String) -> String, expirationChanged: Boolean, expiresInMinutes: Int?): String {
    if (expirationChanged) return expiresInMinutes?.let { t("$it 分钟后清除", "Clear after $it minutes") } ?: t("不自动清除", "Don't clear")
    val at = original?.takeUnless { it.isNull("expiresAt") }?.optLong("expiresAt") ?: return t("不自动清除", "Don't clear")
    val time = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(java.util.Date(at))
    return t("$time 清除", "Clears $time")
}
