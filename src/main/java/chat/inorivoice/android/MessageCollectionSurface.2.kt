/*
 * Creates a MessageCollectionSurface tied to the composition and keyed on the collecting account
 * from collectionAccount, the login state, the navigation revision, the target and the
 * survivesReconnect flag. A surface that is dropped is marked inactive.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/**
 * Remembers a collection surface that is recreated whenever the collecting
 * account, the login state, the navigation revision or the target changes.
 * The surface is deactivated when it leaves the composition.
 */
@Composable
fun rememberMessageCollectionSurface(
    m: InoriModel,
    target: Any,
    survivesReconnect: Boolean = false
): MessageCollectionSurface {
    val account = collectionAccount(m, survivesReconnect)
    val loggedIn = m.loggedIn
    val navigation = m.navigationRevision
    val surface = remember(account, loggedIn, navigation, target, survivesReconnect) {
        MessageCollectionSurface(m, survivesReconnect)
    }
    // The effect is keyed on the surface, so when a key change creates a new surface, the effect
    // for the old one is disposed and the old surface is marked inactive.
    DisposableEffect(surface) {
        onDispose { surface.active = false }
    }
    return surface
}

/**
 * Surfaces that survive a reconnect key on the draft owner's account
 * generation rather than the current connection's.
 */
internal fun collectionAccount(
    m: InoriModel,
    survivesReconnect: Boolean
): Long = if (survivesReconnect) {
    m.messageDraftAccountGeneration
} else {
    m.accountGeneration
}
