/*
 * Composable content lambda that draws the stop-screen-share icon, with its content description
 * taken from m.t given a Chinese and an English string.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class VoicePageControlsStopIcon(
    private val m: InoriModel,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        // Leaves the icon as last composed when the change flags report no new input and the
        // composer allows skipping.
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace markers wrap the body only while a trace is recorded, and start and end must stay
        // paired.
        if (isTraceInProgress()) {
            traceEventStart(-1310643772, i, -1, "chat.inorivoice.android.VoicePageControls.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VoiceCallDock.kt:164)")
        }
        Icon(
            InoriIcons.stopScreenShare,
            contentDescription = m.t("停止观看", "Stop watching"),
            composer = composer,
            changed = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
