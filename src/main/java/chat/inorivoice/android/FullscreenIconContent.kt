/*
 * Draws the fullscreen toggle icon in white and switches between the close and fullscreen glyphs
 * and labels from the shared fullscreen flag.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class FullscreenIconContent(
    private val model: InoriModel,
    private val fullscreen: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Reading fullscreen.value here makes the icon recompose whenever the flag changes.
        // model.t receives Chinese and English labels.
        Icon(
            imageVector = if (fullscreen.value) InoriIcons.close else InoriIcons.fullscreen,
            contentDescription = model.t(if (fullscreen.value) "退出全屏" else "全屏", if (fullscreen.value) "Exit fullscreen" else "Fullscreen"),
            tint = Color.White,
        )
    }
}
