/*
 * The sign-in and session jobs, each from MainActivity against the chat server stand-in.
 */
package chat.inorivoice.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts on the login screen; the ones that do not call signIn type the form fields
 * themselves.
 */
class LoginTest : AppTest() {
    @Test
    fun signsInWithUsernameAndPassword() {
        signIn()
        // Once signed in, no "Log in" text is left on screen.
        rule.onAllNodesWithText("Log in").assertCountEquals(0)
        await { model.communities.any { it.s("name") == "Inori Lounge" } }
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        type("Username", "alice")
        type("Password", "not-her-password")
        tap("Log in")
        awaitText("The account name or password is incorrect. Please try again.")
        // After a rejected password the model stays logged out, and the test waits for the message
        // before checking this.
        assertFalse(model.loggedIn)
    }

    @Test
    fun temporaryInviteNeedsConsentBeforeSignIn() {
        // Carol's sign-in with this invite first stops to ask for consent to temporary membership.
        // Only after that box is tapped does the second "Log in" succeed.
        type("Username", "carol")
        type("Password", "carol-pass")
        type("Invite (optional)", "VISIT-LOUNGE")
        tap("Log in")
        awaitText("I understand and agree to join as a temporary member")
        assertFalse(model.loggedIn)
        tap("I understand and agree to join as a temporary member")
        tap("Log in")
        await { model.loggedIn && model.communities.any { it.s("name") == "Inori Lounge" } }
    }

    @Test
    fun rememberedSessionIsRestoredAtTheNextStart() {
        signIn("bob")
        val app = rule.activity.application as InoriApp
        // Clearing app.model and then recreating the activity makes the app build a new model. The
        // test expects that model to become logged in from the kept token, with no form filled in.
        app.model = null // the process ends; the saved token stays on the device
        rule.activityRule.scenario.recreate()
        await { app.model?.loggedIn == true }
    }

    @Test
    fun serverAccessPasswordIsAskedUntilAccepted() {
        // The store asks for this password on every sign-in until the finally block clears it.
        // Resetting it there keeps later tests from seeing the prompt.
        server.store.serverPassword = "letmein"
        try {
            type("Username", "alice")
            type("Password", "alice-pass")
            tap("Log in")
            awaitText("This server asks for a password to enter.")
            type("Server password", "wrong")
            tap("Continue")
            // A wrong password brings back the prompt with a new message instead of signing in.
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
        // The server drops its connections while the app is signed in, which should bring up the
        // reconnect banner.
        server.dropConnections()
        awaitText("Connection interrupted. Trying to reconnect.")
        tap("Retry")
        // Retrying must leave the link connected and also clear the model's showReconnecting flag.
        await { model.rpc.connected && !model.showReconnecting }
    }

    @Test
    fun newerReleaseIsDownloadedAndHandedToTheInstaller() {
        // The published release is cleared in the finally block, so other tests never see an
        // update offer.
        server.store.publishRelease("3.0.7", 42)
        try {
            signIn()
            awaitText("Update available 3.0.7")
            tap("Update now")
            awaitText("Install")
            tap("Install")
            val started = shadowOf(rule.activity.application).nextStartedActivity
            // Robolectric records the started activity instead of running it. Its type must be the
            // Android package MIME type, which means the download was handed to the installer.
            assertEquals("application/vnd.android.package-archive", started.type)
        } finally {
            server.store.release = null
        }
    }
}
