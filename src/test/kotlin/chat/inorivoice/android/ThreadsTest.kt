/*
 * The threads jobs, each from MainActivity against the chat server stand-in: the thread panel and
 * its replies, the thread directory, standalone threads, the thread controls, forum posts, private
 * discussions and the channel list's discussion tree; then the locked-thread rule.
 */
package chat.inorivoice.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import chat.inorivoice.stub.Message
import chat.inorivoice.stub.ThreadState
import chat.inorivoice.stub.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThreadsTest : AppTest() {
    /** A top-level message of Bob's in [channelId]; with a reply from Alice it is a listed thread. */
    private fun root(text: String, channelId: Int = 1, reply: Boolean = true): Int = synchronized(server.lock) {
        val store = server.store
        // nextId is computed over the current keys, so the reply's nextId call below, made after
        // the root is stored, yields a different id.
        val id = store.nextId(store.messages.keys)
        store.messages[id] = Message(id, channelId, 2, text, System.currentTimeMillis())
        if (reply) store.nextId(store.messages.keys).let { store.messages[it] = Message(it, channelId, 1, "re: $text", System.currentTimeMillis(), parentMessageId = id) }
        // The root's id is returned, not the reply's; tests use it to find the thread.
        id
    }

    /**
     * The lambda creates the area empty on first use; a message with no thread record gives null,
     * so callers' !! expects the app to have made one.
     */
    private fun threadState(id: Int) = synchronized(server.lock) { server.store.area("threads") { mutableMapOf<Int, ThreadState>() }[id] }

    private fun openGeneral(user: String = "alice") {
        signIn(user)
        awaitText("general")
        tap("general")
        // Both page and channel must match, since tapping general navigates asynchronously.
        await { model.page == "chat" && model.channel == 1 }
        awaitText("Threads")
    }

    /** Taps the last node showing [text]: a dialog's button over the text that opened it. */
    private fun tapLast(text: String) = rule.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    private fun openThreadOf(text: String) {
        awaitText(text)
        // Index 0 is the first node with the text; a long press opens the message menu that offers
        // "Open thread".
        rule.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        tap("Open thread")
        await { model.thread?.s("content") == text }
    }

    @Test
    fun opensAMessagesThreadAndRepliesInIt() {
        // No reply is seeded, so the only reply the store can match below is the one typed here.
        val id = root("Who is up for a game?", reply = false)
        openGeneral()
        openThreadOf("Who is up for a game?")
        type("Reply in thread", "count me in")
        tap("Send")
        await { server.store.messages.values.any { it.parentMessageId == id && it.content == "count me in" } }
        awaitText("count me in")
    }

    @Test
    fun anotherUsersReplyCountsOnTheOpenChannelsRoot() {
        val bob = client(2)
        // Two replies to message 2 exist before Alice signs in, so "2 replies" comes from the
        // first load; the third, sent while the channel is open, must arrive live and turn it into
        // "3 replies".
        repeat(2) { bob("messages.send", json("channelId" to 1, "content" to "re $it", "parentMessageId" to 2)) }
        openGeneral()
        awaitText("2 replies")
        bob("messages.send", json("channelId" to 1, "content" to "re 2", "parentMessageId" to 2))
        awaitText("3 replies")
    }

    @Test
    fun threadDirectoryFiltersAndOpensAThread() {
        val id = root("Directory thread")
        openGeneral()
        tap("Threads")
        // Two nodes carry the title; by tapLast's rule the later one is the directory's entry.
        await { rule.onAllNodesWithText("Directory thread").fetchSemanticsNodes().size == 2 }
        tap("Archived")
        // The seeded thread is not archived, so the Archived filter shows the empty message.
        awaitText("No threads yet")
        tap("Active")
        await { rule.onAllNodesWithText("Directory thread").fetchSemanticsNodes().size == 2 }
        tapLast("Directory thread")
        await { model.thread?.id() == id }
    }

    @Test
    fun createsAStandaloneThreadFromTheDirectory() {
        openGeneral()
        tap("Threads")
        tap("Create thread")
        await { rule.onAllNodesWithText("Archived").fetchSemanticsNodes().isEmpty() } // the directory closed for the form
        type("Thread title", "Weekend plans")
        // The last node reading "Create thread" is taken, so the form's button is tapped even if
        // another node shares the label.
        tapLast("Create thread")
        await { model.thread?.s("content") == "Weekend plans" }
        val stored = server.store.messages.values.single { it.content == "Weekend plans" }
        assertEquals(1, stored.channelId)
        // Alice (user 1) creates the thread and must be among its followers.
        assertTrue(threadState(stored.id)!!.followers.contains(1))
    }

    @Test
    fun threadControlsFollowLockAndArchive() {
        val id = root("Controls thread")
        openGeneral()
        openThreadOf("Controls thread")
        tap("Follow")
        awaitText("Unfollow")
        tap("Lock")
        awaitText("Thread is locked")
        tap("Archive")
        awaitText("Thread is archived")
        val state = threadState(id)!!
        // The store must hold all three changes, not only the labels the panel showed.
        assertTrue(state.followers.contains(1) && state.locked && state.archived)
    }

    @Test
    fun forumPostIsCreatedAndListed() {
        signIn()
        awaitText("ideas")
        tap("ideas")
        // Channel 4 is "ideas", where "New post" is offered.
        await { model.page == "chat" && model.channel == 4 }
        tap("New post")
        type("Post title", "Dark mode")
        type("Message", "Please add a dark theme.")
        tap("Post")
        await { model.thread?.s("forumTitle") == "Dark mode" }
        // Closing the thread returns to the post list, where the new title must show.
        rule.onNodeWithContentDescription("Close thread").performClick()
        awaitText("Dark mode")
    }

    @Test
    fun privateDiscussionIsCreatedFromChannelDetails() {
        openGeneral()
        rule.onNodeWithContentDescription("Channel details").performClick()
        tap("Private discussions")
        type("Discussion name", "Planning")
        awaitText("Bob")
        rule.onAllNodes(isToggleable()).onLast().performClick() // the last candidate: Bob
        // The button is the sheet's last lazy row, composed once scrolled to.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText("Create"))
        tap("Create")
        await { server.store.channels.values.any { it.name == "Planning" && it.kind == "private" } }
        val created = server.store.channels.values.single { it.name == "Planning" }
        // The creator (1) and the one ticked candidate (2) are the only members.
        assertEquals(setOf(1, 2), created.memberIds.toSet())
        // The new discussion must also reach the app's channel list.
        await { model.channels.any { it.id() == created.id } }
    }

    @Test
    fun sidebarShowsAChannelsThreadsAndOpensOne() {
        val id = root("Sidebar thread")
        signIn()
        awaitText("general")
        rule.onAllNodesWithText("Show discussions")[0].performClick()
        awaitText("Sidebar thread")
        tap("Sidebar thread")
        await { model.page == "chat" && model.thread?.id() == id }
        // The seeded reply shows, so the panel loaded the thread's replies, not just its root.
        awaitText("re: Sidebar thread")
    }

    @Test
    fun lockedThreadClosesRepliesForMembersWithoutManageThreads() {
        val id = root("Locked for members")
        synchronized(server.lock) {
            // The thread is locked before Bob signs in, so he loads it already locked.
            server.store.area("threads") { mutableMapOf<Int, ThreadState>() }[id] = ThreadState(id, locked = true)
            // Bob without his Moderator role (which grants MANAGE_THREADS): a plain member.
            server.store.members.single { it.communityId == 1 && it.userId == 2 }.roles.remove(3)
        }
        openGeneral("bob")
        openThreadOf("Locked for members")
        awaitText("Replies are closed in this thread")
    }
}
