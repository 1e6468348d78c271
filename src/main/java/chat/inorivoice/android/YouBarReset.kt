/*
 * Sets the accumulated drag distance back to zero whenever it is invoked, ignoring both the scope
 * and the offset it receives.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal class YouBarReset(
    private val distance: MutableFloatState
) : suspend (CoroutineScope, Offset) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, offset: Offset) {
        distance.floatValue = 0f
    }
}
