/*
 * Calls forget on the search state when the owning effect is disposed.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

private class ForgetStateOnDispose(private val state: MessageSearchState) : DisposableEffectResult {
    override fun dispose() {
        state.forget()
    }
}
