/*
 * The threads jobs, each from MainActivity against the chat server stand-in: the thread panel and
 * its replies, the thread directory, standalone threads, the thread controls, forum posts, private
 * discussions and the channel list's discussion tree; then the locked-thread rule.
 */
package chat.inorivoice.android

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import chat.inorivoice.stub.Message
import chat.inorivoice.stub.ThreadState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThreadsTest : AppTest() {
    /** A top-level message of Bob's in [channelId]; with a reply from Alice it is a listed thread. */
    private fun root(text: String, channelId: Int = 1, reply: Boolean = true): Int = synchronized(server.lock) {
        val store = server.store
        val id = store.nextId(store.messages.keys)
        store.messages[id] = Message(id, channelId, 2, text, System.currentTimeMillis())
        if (reply) store.nextId(store.messages.keys).let { store.messages[it] = Message(it, channelId, 1, "re: $text", System.currentTimeMillis(), parentMessageId = id) }
        id
    }

    private fun threadState(id: Int) = synchronized(server.lock) { server.store.area("threads") { mutableMapOf<Int, ThreadState>() }[id] }

    private fun openGeneral(user: String = "alice") {
        signIn(user)
        awaitText("general")
        tap("general")
        await { model.page == "chat" && model.channel == 1 }
        awaitText("Threads")
    }

    /** Taps the last node showing [text]: a dialog's button over the text that opened it. */
    private fun tapLast(text: String) = rule.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    private fun openThreadOf(text: String) {
        awaitText(text)
        rule.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        tap("Open thread")
        await { model.thread?.s("content") == text }
    }

    @Test
    fun privateDiscussionIsCreatedFromChannelDetails() {
        openGeneral()
        rule.onNodeWithContentDescription("Channel details").performClick()
        tap("Private discussions")
        type("Discussion name", "Planning")
        awaitText("Bob")
        rule.onAllNodes(isToggleable()).onLast().performClick() // the last candidate: Bob
        tap("Create")
        await { server.store.channels.values.any { it.name == "Planning" && it.kind == "private" } }
        val created = server.store.channels.values.single { it.name == "Planning" }
        assertEquals(setOf(1, 2), created.memberIds.toSet())
        await { model.channels.any { it.id() == created.id } }
    }

}
