/*
 * The chat jobs, each from MainActivity against the chat server stand-in: reading, sending with
 * mentions, attachments, replies, edits and deletes, reactions, the action menu, forwarding,
 * typing and slow mode, rendered markup and the conversation details sheet.
 */
package chat.inorivoice.android

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import chat.inorivoice.stub.Event
import chat.inorivoice.stub.json
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    private fun openGeneral(user: String = "alice") {
        signIn(user)
        awaitText("general")
        tap("general")
        awaitText("Welcome to the Inori Lounge!")
    }

    private fun write(text: String) = rule.onNodeWithTag("composer").performTextInput(text)
    private fun send() = rule.onNodeWithContentDescription("Send").performClick()
    private fun menuFor(text: String) = rule.onAllNodesWithText(text)[0].performTouchInput { longClick() }
    private fun stored(text: String) = server.store.messages.values.lastOrNull { text in it.content }

    @Test
    fun forwardsAMessageToAnotherChannel() {
        openGeneral()
        menuFor("Glad to be here.")
        tap("Forward message")
        tap("Inori Lounge · #announcements")
        tap("Forward")
        awaitText("Forwarded")
        assertTrue(server.store.messages.values.any { it.channelId == 2 && it.forwarded?.optInt("messageId") == 2 })
    }

    @Test
    fun opensAMessageLinkOrSaysWhyNot() {
        signIn()
        rule.runOnUiThread { model.messageLinks.open(model, "${server.url}/?channel=2&message=3", false) }
        awaitText("Voice channel is open every evening.")
        rule.runOnUiThread { model.messageLinks.open(model, "${server.url}/?channel=2&message=999", false) }
        await { model.messageLinks.failure != null }
    }

}
