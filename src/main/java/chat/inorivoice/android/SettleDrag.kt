/*
 * Resets drag bookkeeping when a finger goes down, so later drag and release handling starts from
 * the current animated position.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Drag start: stop any running settle animation and record where the drag began. */
internal fun settleDrag(
    progress: Animatable<Float, AnimationVector1D>,
    settling: MutableState<Job?>,
    expanded: MutableState<Boolean>,
    beganCollapsed: MutableState<Boolean>,
    finger: MutableState<Float>,
    travel: MutableFloatState,
) {
    settling.value?.cancel()
    // Counts as collapsed only when not expanded and progress is under 0.01; for example, 0.005
    // with expanded false gives true.
    beganCollapsed.value = !expanded.value && progress.value < 0.01f
    finger.value = progress.value
    travel.floatValue = 0f
}
