/*
 * The community administration jobs, each from MainActivity against the chat server stand-in: the
 * rail's add-server and discover buttons, then the server menu of the Inori Lounge and its sheets,
 * then the rules they rest on. Tests that change the lounge put it back.
 */
package chat.inorivoice.android

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import chat.inorivoice.stub.Member
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CommunityTest : AppTest() {
    private val store get() = server.store

    /** Signs in and opens the lounge's server menu, then the row [row] ("" leaves the menu open). */
    private fun menu(row: String, user: String = "alice") {
        signIn(user)
        await { model.community == 1 }
        rule.onNodeWithContentDescription("Server menu").performClick()
        awaitText("Server options")
        if (row.isNotEmpty()) tap(row)
    }

    private fun last(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /** Puts Bob back into the lounge as seeded (member, moderator, nick Bobby). */
    private fun restoreBob() = synchronized(server.lock) {
        if (store.member(2, 1) == null) store.members += Member(2, 1, mutableListOf(2, 3), "Bobby", false)
        store.communities.getValue(1).ownerId = 1
    }

    @Test
    fun auditLogShowsTheServerUpdate() {
        signIn()
        runBlocking { model.rpc.mutate("communities.update", obj("communityId" to 1, "name" to "Inori Lounge")) }
        rule.onNodeWithContentDescription("Server menu").performClick()
        tap("Server activity log")
        awaitText("Updated server", substring = true)
    }

    // ── rules ──

    @Test
    fun rankAndOwnershipBoundModeration() {
        try {
            signIn("bob")
            val ban = runCatching { runBlocking { model.rpc.mutate("communities.ban", obj("communityId" to 1, "userId" to 1)) } }
            assertEquals("FORBIDDEN", (ban.exceptionOrNull() as RpcFailure).code)
            val transfer = runCatching { runBlocking { model.rpc.mutate("communities.transferOwnership", obj("communityId" to 1, "userId" to 2)) } }
            assertEquals("FORBIDDEN", (transfer.exceptionOrNull() as RpcFailure).code)
            rule.onNodeWithContentDescription("Add server").performClick()
            tap("Join with an invite")
            type("Invite link or code", "no")
            tap("Confirm")
            awaitText("Enter a full invite link or a 4–64 character code", substring = true)
        } finally {
            restoreBob()
        }
    }
}
