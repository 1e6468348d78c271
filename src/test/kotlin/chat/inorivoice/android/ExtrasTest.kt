/*
 * The extras jobs, each from MainActivity against the chat server stand-in: pins, saved messages and
 * their reminders, message search, polls, the notification inbox and notification settings.
 */
package chat.inorivoice.android

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import chat.inorivoice.stub.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * These tests use the seeded messages in channel 1, where id 1 reads "Welcome to the Inori
 * Lounge!" and id 2 reads "Glad to be here.". They check results on the app's model or on the
 * server store.
 */
class ExtrasTest : AppTest() {
    private fun openGeneral(user: String = "alice") {
        signIn(user)
        // openChannel runs on the UI thread because it changes model state that the composition
        // reads. The wait for message 2's text confirms that the history has loaded.
        rule.runOnUiThread { model.openChannel(1) }
        awaitText("Glad to be here.")
    }

    /**
     * Long-presses the first node with this text, in tree order, which opens the message's action
     * menu.
     */
    private fun menuFor(text: String) = rule.onAllNodesWithText(text)[0].performTouchInput { longClick() }
    /**
     * Takes the last match. The tests use it to tap the copy inside an open sheet or result list
     * rather than the message behind it.
     */
    private fun tapLast(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    /**
     * Goes back to the channels page, then taps the header title to open the community menu, where
     * "Pinned messages" and similar entries live.
     */
    private fun serverMenu() {
        rule.onNodeWithContentDescription("Back").performClick()
        await { model.page == "channels" }
        rule.onNodeWithTag("mobile-header-title", useUnmergedTree = true).performClick()
    }
    private fun scrollToText(text: String) {
        await { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        // Tries each scrollable list in turn and stops at the first that can scroll to the text;
        // runCatching swallows the failures of the others. If no list has the text, it returns
        // quietly and the next tap fails instead.
        for (i in 0 until lists.fetchSemanticsNodes().size) if (runCatching { lists[i].performScrollToNode(hasText(text)) }.isSuccess) return
    }
    /**
     * Reads the app's copy of the message, not the server's. A missing message gives null, and a
     * missing "pinned" key gives false, so both count as not pinned.
     */
    private fun pinned(id: Int) = model.messages.firstOrNull { it.id() == id }?.optBoolean("pinned") == true

    @Test
    fun pinsFromTheMenuAndJumpsFromThePinsSheet() {
        openGeneral()
        menuFor("Glad to be here.")
        tap("Pin message")
        await { pinned(2) }
        serverMenu()
        tap("Pinned messages")
        awaitText("Glad to be here.")
        tapLast("Glad to be here.")
        await { model.page == "chat" && model.messageJumpId == 2 }
        menuFor("Glad to be here.")
        tap("Unpin")
        await { !pinned(2) }
    }

    @Test
    fun aPinMadeLiveKeepsTheMessagesReplyCount() {
        // Before the app opens, account 1 sends two replies with parentMessageId 2, so the message
        // starts with "2 replies".
        repeat(2) { client(1)("messages.send", json("channelId" to 1, "content" to "re $it", "parentMessageId" to 2)) }
        openGeneral()
        awaitText("2 replies")
        // Account 2 pins the message while the screen is open, so the pin arrives as a live
        // update. The test then checks that the reply count is still shown afterwards.
        client(2)("messages.pin", json("messageId" to 2))
        await { pinned(2) }
        awaitText("2 replies")
    }

    @Test
    fun savesAMessageAndOpensItFromTheSavedList() {
        openGeneral()
        menuFor("Glad to be here.")
        tap("Save message")
        await { 2 in model.bookmarks.ids }
        // setPage moves straight to settings on the UI thread, instead of tapping through menus.
        rule.runOnUiThread { model.setPage("settings") }
        tap("Account sync")
        scrollToText("Saved messages") // the entry sits low in the account sync list
        tap("Saved messages")
        awaitText("Glad to be here.")
        tapLast("Glad to be here.")
        await { model.page == "chat" && model.messageJumpId == 2 }
        menuFor("Glad to be here.")
        tap("Remove saved message")
        await { 2 !in model.bookmarks.ids }
    }

    @Test
    fun setsAndClearsAReminderOnASavedMessage() {
        openGeneral()
        menuFor("Welcome to the Inori Lounge!")
        tap("Save message")
        await { 1 in model.bookmarks.ids }
        menuFor("Welcome to the Inori Lounge!")
        tap("Remind me later")
        tap("5 minutes")
        // reminders is keyed by message id. Choosing "5 minutes" should give message 1 an entry
        // there.
        await { model.bookmarks.reminders[1] != null }
        // Waits for the dialog to close so that the next long-press reaches the message and not
        // the dialog.
        await { rule.onAllNodesWithText("Remind me later").fetchSemanticsNodes().isEmpty() } // the reminder dialog has closed
        menuFor("Welcome to the Inori Lounge!")
        tap("Remind me later")
        tap("Cancel reminder")
        await { model.bookmarks.reminders[1] == null }
        menuFor("Welcome to the Inori Lounge!")
        tap("Remove saved message")
        await { 1 !in model.bookmarks.ids }
    }

    @Test
    fun searchesMessagesAndJumpsToAResult() {
        openGeneral()
        rule.onNodeWithContentDescription("Search messages").performClick()
        type("Keywords", "glad")
        tap("Search")
        // More than one node is expected: the message in the channel and its search result both
        // show the text. tapLast then picks the result.
        await { rule.onAllNodesWithText("Glad to be here.").fetchSemanticsNodes().size > 1 }
        tapLast("Glad to be here.")
        await { model.messageJumpId == 2 }
    }

    @Test
    fun createsAPollVotesSeesVotersAndEndsIt() {
        openGeneral()
        rule.onNodeWithContentDescription("Add to message").performClick()
        tap("Create poll")
        type("Question", "Tea or coffee?")
        type("Option 1", "Tea")
        type("Option 2", "Coffee")
        tap("Post poll")
        await { server.store.messages.values.any { it.poll != null } }
        // The last stored message with a poll is taken as the one just posted. The finally block
        // removes it even if a later step fails, because the app made it and no cleanup list holds
        // it.
        val id = server.store.messages.values.last { it.poll != null }.id
        try {
            tap("Tea")
            tap("Vote")
            awaitText("1 vote")
            tap("1 vote")
            awaitText("Alice")
            // The last "Close" is the voters dialog's button, not any other "Close" on screen.
            tapLast("Close")
            tap("End poll")
            // Matched as a substring, because the status line holds more than these words.
            awaitText("Poll closed", substring = true)
        } finally {
            synchronized(server.lock) { server.store.messages.remove(id) }
        }
    }

    @Test
    fun mentionReachesTheInboxAndOpensItsMessage() {
        openGeneral("bob")
        // "bob" writes a message that mentions "alice". The app then logs out, and the default
        // sign-in reads that mention in the inbox.
        rule.onNodeWithTag("composer").performTextInput("ping @alice about lunch")
        rule.onNodeWithContentDescription("Send").performClick()
        await { server.store.messages.values.any { "about lunch" in it.content } }
        // The id is taken from the store, so the test can check the jump target later and remove
        // the message in the finally block.
        val id = server.store.messages.values.last { "about lunch" in it.content }.id
        try {
            rule.runOnUiThread { model.logout() }
            await { !model.loggedIn }
            signIn()
            rule.onNodeWithContentDescription("Notifications").performClick()
            awaitText("ping @alice about lunch", substring = true)
            // Each inbox row shows its kind and channel. onLast picks the row rather than any
            // other text on screen.
            rule.onAllNodesWithText("Mention · general").onLast().performClick() // the row's kind and channel
            await { model.channel == 1 && model.messageJumpId == id }
        } finally {
            synchronized(server.lock) { server.store.messages.remove(id) }
        }
    }

    @Test
    fun mutesTheServerForAnHourAndSetsLocalMode() {
        signIn()
        await { model.community == 1 }
        rule.onNodeWithTag("mobile-header-title", useUnmergedTree = true).performClick()
        tap("Notification settings")
        tap("Mentions, replies & DMs")
        // The local mode is kept under the key "community:1"; choosing "Mentions, replies & DMs"
        // stores "mentions".
        await { model.localNotificationMode("community:1") == "mentions" }
        tap("Choose duration")
        tap("60 min")
        await { model.notificationMutes.has("community:1") }
        awaitText("Remaining: ", substring = true)
        tap("Unmute")
        await { !model.notificationMutes.has("community:1") }
        tap("Inherit settings")
        // "Inherit settings" drops the local mode, so the lookup for the same key gives null.
        assertEquals(null, model.localNotificationMode("community:1"))
    }

    @Test
    fun reminderOnAnUnsavedMessageIsRefused() {
        // Message 2 has not been saved in this test, so the reminder is refused. The error text
        // must show, and no reminder entry may appear.
        openGeneral()
        menuFor("Glad to be here.")
        tap("Remind me later")
        tap("5 minutes")
        awaitText("Reminder was not saved. Please retry.")
        assertTrue(model.bookmarks.reminders[2] == null)
    }
}
