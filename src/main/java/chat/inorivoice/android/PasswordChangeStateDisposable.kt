/*
 * Compose calls dispose when the effect leaves composition, and dispose then clears the password
 * sheet state.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

// Clears the sheet state when the effect is disposed.
internal class PasswordChangeStateDisposable(
    private val state: PasswordChangeState,
) : DisposableEffectResult {
    override fun dispose() {
        state.clear()
    }
}
