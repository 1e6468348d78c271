/*
 * The sign-in and session jobs, each from MainActivity against the chat server stand-in.
 */
package chat.inorivoice.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    @Test
    fun startsOnTheSignInScreen() {
        awaitText("Your people. Your place. Wherever you are.")
        rule.onNodeWithText("Username").assertExists()
        assertFalse(model.loggedIn)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        type("Username", "alice")
        type("Password", "not-her-password")
        tap("Log in")
        awaitText("The account name or password is incorrect. Please try again.", substring = true)
        assertFalse(model.loggedIn)
    }

    @Test
    fun serverAccessPasswordIsAskedUntilAccepted() {
        server.store.serverPassword = "letmein"
        try {
            type("Username", "alice")
            type("Password", "alice-pass")
            tap("Log in")
            awaitText("This server asks for a password to enter.")
            type("Server password", "wrong")
            tap("Continue")
            awaitText("The password was not accepted. Enter it again.")
            type("Server password", "letmein")
            tap("Continue")
            await { model.loggedIn }
        } finally {
            server.store.serverPassword = null
        }
    }

    @Test
    fun reconnectBannerRetriesTheDroppedLink() {
        signIn()
        server.dropConnections()
        awaitText("Connection interrupted. Trying to reconnect.")
        tap("Retry")
        await { model.rpc.connected && !model.showReconnecting }
    }

}
