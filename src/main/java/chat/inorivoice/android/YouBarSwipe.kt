/*
 * Ends a drag: when the absolute accumulated distance exceeds the threshold, it flips the tab and
 * shows the channels page, then always clears the distance.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal class YouBarSwipe(
    private val threshold: Float,
    private val model: InoriModel,
    private val distance: MutableFloatState
) : suspend (CoroutineScope, Float) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, value: Float) {
        // A long enough swipe toggles between the friends and home tabs
        if (abs(distance.floatValue) > threshold) {
            // Any tab other than friends, for example notifications, switches to friends.
            model.tab = if (model.tab == "friends") "home" else "friends"
            model.page = "channels"
        }
        distance.floatValue = 0f
    }
}
