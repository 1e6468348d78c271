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
import kotlinx.coroutines.launch
import androidx.compose.animation.core.spring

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

/**
 * Moves the sheet toward the target state from where the finger left it: the target is recorded
 * at once, then a spring (or, with reduced motion, a snap) carries progress there. The velocity
 * in pixels per second becomes expansion per second, with up as negative.
 */
internal fun settle(
    progress: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    expanded: MutableState<Boolean>,
    finger: MutableState<Float>,
    settling: MutableState<Job?>,
    reduceMotion: Boolean,
    rangePx: Float,
    targetExpanded: Boolean,
    velocity: Float,
) {
    expanded.value = targetExpanded
    val start = finger.value
    val target = if (targetExpanded) 1f else 0f
    settling.value?.cancel()
    settling.value = scope.launch {
        progress.snapTo(if (reduceMotion) target else start)
        if (reduceMotion) return@launch
        progress.animateTo(target, spring(dampingRatio = 1f, stiffness = 1500f), if (rangePx > 0f) -velocity / rangePx else 0f)
    }
}
