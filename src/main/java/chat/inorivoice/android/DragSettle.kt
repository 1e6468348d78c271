/*
 * Resolves the end of a sheet drag into exactly one call, either onDismiss or settle with a target
 * expanded value, comparing travel and velocity in pixels against thresholds scaled by density.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Decides how a finished drag ends: dragging down from the collapsed state dismisses the
// sheet; otherwise the travelled distance or the fling velocity picks expanded or collapsed,
// and an undecided drag settles back to the current expanded state.
internal suspend fun dragSettle(
    density: Density,
    onDismiss: () -> Unit,
    travel: MutableFloatState,
    beganCollapsed: MutableState<Boolean>,
    progress: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    expanded: MutableState<Boolean>,
    finger: MutableState<Float>,
    settling: MutableState<Job?>,
    reduceMotion: Boolean,
    rangePx: Float,
    velocity: Float,
) {
    // At density 2, commitPx is 40 px and flingPx is 1400 px, so the same physical drag gives the
    // same outcome on any screen.
    val commitPx = with(density) { 20.dp.toPx() }
    val flingPx = with(density) { 700.dp.toPx() }
    when {
        // This is checked first, so a downward drag that began collapsed dismisses instead of
        // reaching the collapse branch below.
        travel.floatValue > commitPx && beganCollapsed.value ->
            onDismiss()

        // Negative values mean upward movement, and this branch passes true. For example, at
        // density 2, travel -30 with velocity -1500 lands here through velocity alone.
        travel.floatValue < -commitPx || velocity < -flingPx ->
            settle(progress, scope, expanded, finger, settling, reduceMotion, rangePx, true, velocity)

        // Downward movement here means the drag started expanded, and this branch passes false.
        travel.floatValue > commitPx || velocity > flingPx ->
            settle(progress, scope, expanded, finger, settling, reduceMotion, rangePx, false, velocity)

        else ->
            settle(progress, scope, expanded, finger, settling, reduceMotion, rangePx, expanded.value, velocity)
    }
}
