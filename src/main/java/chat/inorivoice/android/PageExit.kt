/*
 * Animates a page sliding out, from either a back press or a drag, and runs the caller's
 * navigation action once the slide ends. progress holds the animated exit, and dragProgress
 * follows the finger and takes precedence while set. leaving blocks overlapping exits. returning
 * is set just before the action and stays set until consumeReturn clears it.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PageExit(private val scope: CoroutineScope) {
    val progress = Animatable(0f)
    var dragProgress by mutableStateOf<Float?>(null)
        private set
    var reducedMotion by mutableStateOf(false)
    private var leaving = false
    private var returning = false

    internal val isReturning: Boolean get() = returning
    internal fun consumeReturn() {
        returning = false
    }

    fun back(action: () -> Unit) {
        // Repeated back presses during an exit are ignored.
        if (leaving) return
        leaving = true
        scope.launch {
            try {
                progress.animateTo(
                    1f,
                    tween(if (reducedMotion) 0 else 220, easing = FastOutSlowInEasing)
                )
                returning = true
                action()
            } finally {
                // This runs even if the coroutine is cancelled, so the page is drawn in place
                // again.
                progress.snapTo(0f)
                leaving = false
            }
        }
    }

    fun beginDrag(): Boolean {
        // A drag can't start while an exit animates.
        if (leaving) return false
        dragProgress = 0f
        return true
    }

    fun drag(fraction: Float) {
        dragProgress = fraction.coerceIn(0f, 1f)
    }

    fun finishDrag(commit: Boolean, settleExit: Boolean, action: () -> Unit) {
        // Without an earlier beginDrag this does nothing.
        val start = dragProgress ?: return
        // A committed drag that needs no settling runs the action at once, with no animation.
        if (commit && !settleExit) {
            dragProgress = null
            action()
            return
        }
        leaving = true
        scope.launch {
            try {
                // Snapping before dragProgress is cleared prevents a jump, because modifier falls
                // back to progress. For example, a release at 0.4 animates from 0.4 to 1, or back
                // to 0.
                progress.snapTo(start)
                dragProgress = null
                progress.animateTo(
                    if (commit) 1f else 0f,
                    tween(if (reducedMotion) 0 else 180, easing = FastOutSlowInEasing)
                )
                if (commit) {
                    returning = true
                    action()
                }
            } finally {
                dragProgress = null
                progress.snapTo(0f)
                leaving = false
            }
        }
    }

    // Slides the page horizontally by the current drag or exit progress.
    fun modifier(): Modifier = Modifier.graphicsLayer {
        // For a width of 1000 px and progress 0.3, the page shifts 300 px right.
        translationX = if (reducedMotion) 0f else size.width * (dragProgress ?: progress.value)
    }
}
