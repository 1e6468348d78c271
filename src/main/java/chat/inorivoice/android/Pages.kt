/*
 * Renders the friends page by passing a message collection surface, requested under "friends", and
 * a shared text state into FriendsContent.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// Friends page: wires the message collection surface and its input state to its content.
@Composable
fun Friends(m: InoriModel) {
    val surface = rememberMessageCollectionSurface(m, "friends")
    // Input state is reset whenever the account or login state changes.
    val state = remember(m.accountGeneration, m.loggedIn) { mutableStateOf("") }
    // When a different surface instance is returned, keying on it discards FriendsContent's
    // remembered state instead of reusing it.
    key(surface) {
        FriendsContent(m, surface, state)
    }
}
