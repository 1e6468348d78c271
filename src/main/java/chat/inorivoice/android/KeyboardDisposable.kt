/*
 * Closes the remote control keyboard when the Compose effect that holds it is disposed.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult

class KeyboardDisposable(private val keyboard: RemoteControlKeyboard) : DisposableEffectResult {
    override fun dispose() = keyboard.close()
}
