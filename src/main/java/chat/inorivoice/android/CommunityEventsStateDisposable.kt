/*
 * Lets a Compose DisposableEffect call forget on the events state when the effect leaves
 * composition.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

internal class CommunityEventsStateDisposable(
    private val state: CommunityEventsState,
) : DisposableEffectResult {
    override fun dispose() {
        state.forget()
    }
}
