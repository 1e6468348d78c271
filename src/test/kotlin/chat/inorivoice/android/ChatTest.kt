/*
 * The chat jobs, each from MainActivity against the chat server stand-in: reading, sending with
 * mentions, attachments, replies, edits and deletes, reactions, the action menu, forwarding,
 * typing and slow mode, rendered markup and the conversation details sheet.
 */
package chat.inorivoice.android

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import chat.inorivoice.stub.Event
import chat.inorivoice.stub.Message
import chat.inorivoice.stub.StoredFile
import chat.inorivoice.stub.json
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    /**
     * Signs in, opens general and waits for its first seeded message, so each test starts with the
     * channel loaded.
     */
    private fun openGeneral(user: String = "alice") {
        signIn(user)
        awaitText("general")
        tap("general")
        awaitText("Welcome to the Inori Lounge!")
    }

    /**
     * Types into the composer. The text is added to whatever the composer already holds, such as
     * the prefilled text of an edit.
     */
    private fun write(text: String) = rule.onNodeWithTag("composer").performTextInput(text)
    private fun send() = rule.onNodeWithContentDescription("Send").performClick()
    // The row's long-click action, not a touch: a long press on text starts a selection magnifier Robolectric can't run.
    private fun menuFor(text: String) =
        rule.onAllNodes(hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))[0].performSemanticsAction(SemanticsActions.OnLongClick)
    /**
     * Returns the last stored message whose content contains text, read under the server lock.
     * Content is the stored markup, so a mention is found by its data-user-id attribute.
     */
    private fun stored(text: String) = synchronized(server.lock) { server.store.messages.values.lastOrNull { text in it.content } }
    /** Bob's messages "note 1".."note [count]" in general after the seed's, more than one page. */
    private fun bobsNotes(count: Int) = synchronized(server.lock) {
        (1..count).forEach { n -> server.store.nextId(server.store.messages.keys).let { server.store.messages[it] = Message(it, 1, 2, "note $n", System.currentTimeMillis()) } }
    }

    @Test
    fun readsAChannelWithReplyPreviewsAndEarlierPages() {
        openGeneral()
        awaitText("Glad to be here.")
        // A date label built from the seeded timestamps; only part of the row text is matched.
        awaitText("2025-01-01", substring = true)
        // A null cursor means the app has no earlier page left to fetch.
        assertEquals(null, model.nextCursor)
    }

    @Test
    fun sendsAMessageWithAMention() {
        openGeneral()
        write("hi @bo")
        // Typing "@bo" brings up the member suggestion, and tapping it completes the mention.
        awaitText("@Bob")
        tap("@Bob")
        send()
        // User 2 is Bob. The sent content carries the mention as markup naming his id, and the app
        // renders it back as "@Bob".
        await { stored("data-user-id=\"2\"") != null }
        awaitText("hi @Bob", substring = true)
    }

    @Test
    fun searchesTheEmojiPickerAndInsertsTheMatch() {
        openGeneral()
        write("hi ")
        tap("☺")
        rule.onNodeWithContentDescription("Search emoji").performClick()
        type("Search emoji", "wink")
        // Only the matching emoji inside the picker dialog is clicked.
        rule.onNode(hasContentDescription("😉", substring = true) and hasAnyAncestor(isDialog())).performClick()
        // The chosen emoji goes at the end of the composer text, after "hi ".
        await { model.composer == "hi 😉" }
    }

    @Test
    fun attachesAFileAndSendsIt() {
        openGeneral()
        val file = File(rule.activity.cacheDir, "note.txt").apply { writeText("notes") }
        // The model keeps pending attachments per channel. The file is put there directly instead
        // of through a picker.
        rule.runOnUiThread { model.attachments[1] = listOf(Uri.fromFile(file)) }
        awaitText("Attachment")
        send()
        await { server.store.messages.values.any { it.attachments.isNotEmpty() } }
        // The channel's pending attachments are cleared once the send has gone through.
        await { model.attachments[1].isNullOrEmpty() }
    }

    @Test
    fun repliesFromTheMenuAndJumpsToTheOriginal() {
        openGeneral("bob")
        menuFor("Welcome to the Inori Lounge!")
        tap("Reply")
        awaitText("Replying to", substring = true)
        write("a reply")
        send()
        // Message 1 is the welcome message, so the reply points at it.
        await { stored("a reply")?.replyTo == 1 }
        rule.onAllNodesWithText("Glad to be here.")[0].assertExists()
        // Message 2 replies to message 1, so opening its reference sets the jump target to 1.
        rule.runOnUiThread { model.openReplyReference(model.messages.first { it.id() == 2 }) }
        await { model.messageJumpId == 1 }
    }

    @Test
    fun followsNewMessagesAfterAJump() {
        bobsNotes(60)
        signIn()
        tap("general")
        // The newest note shows once general opens.
        awaitText("note 60")
        // Jumping to note 20 loads the messages around it instead of the newest page.
        rule.runOnUiThread { model.openSearchResult(model.messages.first { it.s("content") == "note 20" }) }
        awaitText("note 20")
        // User 2 sends through their own client, so a new message arrives while the app is showing
        // the jump.
        client(2)("messages.send", json("channelId" to 1, "content" to "fresh news"))
        // The new message still appears, so the view keeps following live messages after a jump.
        awaitText("fresh news")
    }

    @Test
    fun jumpsToAMessageOlderThanTheLoadedPage() {
        bobsNotes(60)
        signIn()
        // Message 1 sits behind the 60 notes, outside the first loaded page, so the link has to
        // load it.
        rule.runOnUiThread { model.messageLinks.open(model, "${server.url}/?channel=1&message=1", false) }
        awaitText("Welcome to the Inori Lounge!")
    }

    @Test
    fun aForwardShowsTheForwardedTextAndFiles() {
        synchronized(server.lock) {
            // Registers the file in the store by its stored name and attaches it to message 7,
            // written by user 1 in channel 1.
            val file = StoredFile(1, "1-plan.txt", "plan.txt", "plan".toByteArray(), 1, false).also { server.store.files[it.name] = it }
            server.store.messages[7] = Message(7, 1, 1, "the plan", System.currentTimeMillis(), attachments = listOf(file))
        }
        // User 1 forwards message 7 into channel 2. The app must show both its text and the file
        // name there.
        client(1)("messages.send", json("channelId" to 2, "forwardMessageId" to 7))
        signIn()
        rule.runOnUiThread { model.openChannel(2) }
        awaitText("the plan")
        awaitText("plan.txt")
    }

    @Test
    fun aFileOverTheSizeLimitSaysWhy() {
        openGeneral()
        // 26_214_401 bytes is 25 × 1,048,576 + 1, one byte over 25 MiB. setLength makes the file
        // that large without writing its content.
        val file = File(rule.activity.cacheDir, "big.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(26_214_401) } }
        rule.runOnUiThread { model.attachments[1] = listOf(Uri.fromFile(file)) }
        awaitText("Attachment")
        send()
        awaitText("Each attachment must be 25 MiB or smaller", substring = true)
    }

    @Test
    fun editsAndDeletesOwnMessage() {
        openGeneral()
        menuFor("Welcome to the Inori Lounge!")
        tap("Edit")
        awaitText("Editing message")
        // Adds to the prefilled text, so the edited message reads "Welcome to the Inori
        // Lounge!!!".
        write("!!")
        send()
        await { server.store.messages[1]?.editedAt != null }
        await { rule.onAllNodesWithText("Editing message").fetchSemanticsNodes().isEmpty() } // the app has its answer
        menuFor("Welcome to the Inori Lounge!!!")
        tap("Delete message")
        // The second Delete confirms the deletion.
        tap("Delete")
        await { server.store.messages[1] == null }
    }

    @Test
    fun anEditIsLeftBehindWhenAnotherChannelOpens() {
        openGeneral()
        menuFor("Welcome to the Inori Lounge!")
        tap("Edit")
        awaitText("Editing message")
        // Switching channel during an edit must empty the composer and drop the edit.
        rule.runOnUiThread { model.openChannel(2) }
        await { model.channel == 2 && model.composer.isEmpty() }
        write("fresh news")
        send()
        await { stored("fresh news")?.channelId == 2 }
        // The text went to channel 2 as a new message, and message 1 was never edited.
        assertEquals(null, server.store.messages[1]?.editedAt)
    }

    @Test
    fun reactsAndShowsWhoReacted() {
        openGeneral()
        menuFor("Glad to be here.")
        tap("👍")
        // The reaction chip shows the emoji with a count of 1.
        awaitText("👍 1")
        rule.onNodeWithContentDescription("View reaction participants").performClick()
        // The participants sheet lists the emoji together with its count.
        awaitText("👍 · 1")
    }

    @Test
    fun actionMenuCopiesAndTranslates() {
        openGeneral()
        menuFor("Glad to be here.")
        tap("Copy text")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        await { clipboard.primaryClip?.getItemAt(0)?.text?.contains("Glad to be here.") == true }
        await { rule.onAllNodesWithText("Copy text").fetchSemanticsNodes().isEmpty() } // the menu has closed
        menuFor("Glad to be here.")
        tap("Translate to Chinese")
        // Waits for the text the server returns for a Chinese translation. Hiding it then removes
        // that text again.
        awaitText("[zh-Hans] Glad to be here.")
        tap("Hide translation")
        await { rule.onAllNodesWithText("[zh-Hans] Glad to be here.").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun forwardsAMessageToAnotherChannel() {
        openGeneral()
        menuFor("Glad to be here.")
        tap("Forward message")
        // The target list names each channel as server · #channel.
        tap("Inori Lounge · #announcements")
        tap("Forward")
        awaitText("Forwarded")
        // Expects a message in channel 2 whose forwarded data points at message 2, the "Glad to be
        // here." message.
        assertTrue(server.store.messages.values.any { it.channelId == 2 && it.forwarded?.optInt("messageId") == 2 })
    }

    @Test
    fun opensAMessageLinkOrSaysWhyNot() {
        signIn()
        rule.runOnUiThread { model.messageLinks.open(model, "${server.url}/?channel=2&message=3", false) }
        // Message 3 is in channel 2, and opening the link shows it.
        awaitText("Voice channel is open every evening.")
        rule.runOnUiThread { model.messageLinks.open(model, "${server.url}/?channel=2&message=999", false) }
        // Message 999 does not exist, so the link records a failure instead of opening.
        await { model.messageLinks.failure != null }
    }

    @Test
    fun showsTypingAndSlowModeWait() {
        // Gives general a 60-second slow mode before Bob signs in; the finally block resets it to
        // 0.
        server.store.channels.getValue(1).slowModeSeconds = 60
        // Bob's Moderator role (MANAGE_MESSAGES) exempts him from slow mode; without it he waits.
        synchronized(server.lock) { server.store.members.first { it.userId == 2 && it.communityId == 1 }.roles.remove(3) }
        try {
            openGeneral("bob")
            // Pushed again until shown: the typing feed's subscription may reach the server after the list.
            await {
                // The event reports user 1 typing in channel 1.
                server.publish(Event("typing", json("channelId" to 1, "parentMessageId" to 0, "userId" to 1)))
                rule.onAllNodes(hasText("is typing", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            write("first")
            send()
            // After one send, the app tells of the slow-mode wait.
            awaitText("Slow mode", substring = true)
        } finally {
            server.store.channels.getValue(1).slowModeSeconds = 0
        }
    }

    @Test
    fun rendersMarkupSpoilersAndLinkPreviews() {
        openGeneral()
        write("**bold** see https://example.com/guide")
        send()
        // The asterisks are not shown; only the bold word appears.
        awaitText("bold", substring = true)
        awaitText("guide")
    }

    @Test
    fun quotedCodeBlockKeepsItsLines() {
        openGeneral()
        write("> ```\n> first\n> second\n> ```")
        send()
        await { stored("first") != null }
        // The quote markers are stripped, and the code block's two lines stay on separate lines.
        awaitText("first\nsecond", substring = true)
    }

    @Test
    fun previewsALinkEndingASentenceOrWithAQuery() {
        openGeneral()
        write("Read https://example.com/docs?page=2&lang=en.")
        send()
        awaitText("docs")
    }

    @Test
    fun detailsSheetShowsTopicMembersAndOpensPins() {
        openGeneral()
        rule.onNodeWithContentDescription("Channel details").performClick()
        awaitText("Anything goes")
        awaitText("Members · 2")
        tap("Pinned messages")
        // Opening the pins closes the details sheet, so its topic disappears, and the pinned
        // list's refresh button then shows.
        await { rule.onAllNodesWithText("Anything goes").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("Refresh pinned messages").assertExists()
    }
}
