/*
 * The phone root: a scaffold with the snackbar host. While a saved session is restored (or its
 * restore failed) the startup screen shows; otherwise the mobile content, which is the sign-in
 * form when signed out and the home with its pages when signed in. The update prompt sits above.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun MobileRoot(m: InoriModel, snack: SnackbarHostState) {
    Scaffold(snackbarHost = { SnackbarHost(snack) }) { insets ->
        if (m.starting || m.startupFailed) StartupScreen(m)
        else Box(Modifier.fillMaxSize().padding(insets)) {
            if (!m.loggedIn) Login(m)
            else Column { ConnectionRecoveryStatus(m) }
        }
    }
    UpdatePrompt(m)
}
