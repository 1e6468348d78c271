/*
 * The community administration jobs, each from MainActivity against the chat server stand-in: the
 * rail's add-server and discover buttons, then the server menu of the Inori Lounge and its sheets,
 * then the rules they rest on. Tests that change the lounge put it back.
 */
package chat.inorivoice.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import chat.inorivoice.stub.Member
import chat.inorivoice.stub.timeouts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CommunityTest : AppTest() {
    /**
     * A getter, so each use reads the server's current store.
     */
    private val store get() = server.store

    /** Signs in and opens the lounge's server menu, then the row [row] ("" leaves the menu open). */
    private fun menu(row: String, user: String = "alice") {
        signIn(user)
        await { model.community == 1 }
        rule.onNodeWithContentDescription("Server menu").performClick()
        awaitText("Server options")
        // An empty row name leaves the menu open for tests that check the menu itself.
        if (row.isNotEmpty()) tap(row)
    }

    /**
     * Clicks the last node with text in traversal order. This is the confirmation's button when
     * the row that opened it has the same label.
     */
    private fun last(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /** Puts Bob back into the lounge as seeded (member, moderator, nick Bobby). */
    private fun restoreBob() = synchronized(server.lock) {
        // Adds Bob back only if he is missing, with roles 2 and 3 and the nick "Bobby". Ownership
        // returns to user 1 either way.
        if (store.member(2, 1) == null) store.members += Member(2, 1, mutableListOf(2, 3), "Bobby", false)
        store.communities.getValue(1).ownerId = 1
    }

    @Test
    fun createsJoinsAndDiscoversServers() {
        try {
            // Carol is user 3. The finally block removes her memberships in communities 1 and 2
            // again.
            signIn("carol")
            rule.onNodeWithContentDescription("Add server").performClick()
            tap("Create server")
            type("Name", "Carol's Den")
            tap("Confirm")
            await { store.communities.values.any { it.name == "Carol's Den" && it.ownerId == 3 } }
            await { store.communities[model.community]?.name == "Carol's Den" } // the new server is open
            await { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() } // the sheet has closed
            rule.onNodeWithContentDescription("Add server").performClick()
            tap("Join with an invite")
            // This is the lounge's invite code; accepting it makes Carol a member of community 1.
            type("Invite link or code", "LOUNGE2025")
            tap("Confirm")
            tap("Accept invitation") // the invite link opens the server invitation dialog
            await { store.member(3, 1) != null }
            awaitText("Invitation accepted.")
            tap("Close") // the invite has no voice channel to open
            rule.onNodeWithContentDescription("Discover servers").performClick()
            awaitText("Study Hall")
            rule.onAllNodesWithText("Join")[1].performClick() // the lounge, Study Hall, the den
            // Joining Study Hall (community 2) also opens it.
            await { store.member(3, 2) != null && model.community == 2 }
        } finally {
            synchronized(server.lock) { store.members.removeIf { it.userId == 3 && it.communityId in setOf(1, 2) } }
        }
    }

    @Test
    fun serverMenuListsTheAdministrationRows() {
        menu("")
        for (row in listOf("Server settings", "Server rules & permissions", "Server member management", "Server activity log",
            "Roles & permissions", "Invite friends / manage invites")) rule.onNodeWithText(row).apply { runCatching { performScrollTo() } }.assertExists()
        rule.onNodeWithContentDescription("Close panel").performClick()
        await { rule.onAllNodesWithText("Server options").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun editsTheServer() {
        // Kept so the finally block can put the lounge's description back.
        val before = store.communities.getValue(1).description
        try {
            menu("Server settings")
            rule.onNodeWithText("Description").performTextReplacement("Tea and talk.")
            tap("Confirm")
            await { store.communities.getValue(1).description == "Tea and talk." }
            // The app's copy of the community must follow the server's change.
            await { model.communities.any { it.id() == 1 && it.s("description") == "Tea and talk." } }
        } finally {
            store.communities.getValue(1).description = before
        }
    }

    @Test
    fun savesAndAcceptsTheRulesAndTimesOutAMember() {
        menu("Server rules & permissions")
        awaitText("Effective permissions")
        rule.onNodeWithText("Rules").performTextReplacement("Be kind.")
        tap("Save rules")
        // After the rules are saved, an Accept rules button appears; accepting hides it again.
        awaitText("Accept rules")
        tap("Accept rules")
        await { rule.onAllNodesWithText("Accept rules").fetchSemanticsNodes().isEmpty() }
        // Reads the policy back through the app's RPC client. The accepted revision must equal the
        // current one.
        val policy = runBlocking { jo(model.rpc.query("communities.policy", obj("communityId" to 1))) }
        assertEquals("Be kind.", policy.s("rules"))
        assertEquals(policy.optInt("rulesRevision"), policy.optInt("acceptedRulesRevision"))
        // Bob's chip in the timeout picker, told apart from plain text by its Selected property.
        val bob = hasText("Bob") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)
        await { rule.onAllNodes(bob and isEnabled()).fetchSemanticsNodes().isNotEmpty() } // the rules are refreshed
        rule.onNode(bob).performScrollTo().performClick()
        rule.onNodeWithText("10 min").performScrollTo().performClick()
        tap("Apply")
        // Timeouts are keyed by (community, user), here (1, 2), and hold an end time in
        // milliseconds. A missing entry counts as 0, so the check passes only while Bob's timeout
        // is running.
        await { synchronized(server.lock) { (store.timeouts()[1 to 2] ?: 0L) > System.currentTimeMillis() } }
    }

    @Test
    fun bansWithAReasonAndUnbans() {
        try {
            menu("Server member management")
            awaitText("Ban from this server")
            last("Ban from this server") // Bob's row; Alice's own is disabled
            type("Ban reason (optional)", "spam")
            last("Ban from this server")
            // A ban removes Bob's membership; restoreBob adds it back.
            await { store.member(2, 1) == null }
            tap("Bans")
            last("Refresh") // the sheet's (the server menu behind has one too); the ban list is loaded when the sheet opens, before the ban
            awaitText("Unban from this server")
            tap("Unban from this server")
            last("Unban from this server")
            awaitText("No manageable bans.")
        } finally {
            restoreBob()
        }
    }

    @Test
    fun transfersOwnership() {
        try {
            menu("Server member management")
            awaitText("Transfer server ownership")
            tap("Transfer server ownership")
            awaitText("I understand that I cannot undo this transfer myself.")
            // The acknowledgement is the sheet's only toggleable node, and it is ticked before
            // confirming.
            rule.onNode(isToggleable()).performClick()
            tap("Confirm ownership transfer")
            // Bob, user 2, becomes owner; restoreBob hands ownership back to user 1.
            await { store.communities.getValue(1).ownerId == 2 }
        } finally {
            restoreBob()
        }
    }

    @Test
    fun auditLogShowsTheServerUpdate() {
        signIn()
        // The update keeps the name as it is. The lounge stays unchanged, but the log still gets
        // an entry.
        runBlocking { model.rpc.mutate("communities.update", obj("communityId" to 1, "name" to "Inori Lounge")) }
        rule.onNodeWithContentDescription("Server menu").performClick()
        tap("Server activity log")
        awaitText("Updated server", substring = true)
    }

    @Test
    fun createsAndRevokesAnInvite() {
        // Records the codes that exist before the test, so the new code is the one missing from
        // this set.
        val before = store.invites.keys.toSet()
        menu("Invite friends / manage invites")
        tap("Create invite")
        await { store.invites.keys.any { it !in before } }
        val code = store.invites.keys.first { it !in before }
        awaitText(code, substring = true)
        rule.onAllNodesWithText("Revoke")[0].performScrollTo().performClick() // the new invite is listed first
        awaitText("Revoke this invite?")
        // The last Revoke is the confirmation's button.
        last("Revoke")
        await { code !in store.invites }
    }

    @Test
    fun createsARole() {
        try {
            menu("Roles & permissions")
            tap("Create role")
            awaitText("Edit role")
            type("Name", "Helpers")
            tap("Save role")
            await { store.roles.values.any { it.communityId == 1 && it.name == "Helpers" } }
        } finally {
            // Removes the role again by name, whether or not the test passed.
            synchronized(server.lock) { store.roles.values.removeIf { it.communityId == 1 && it.name == "Helpers" } }
        }
    }

    @Test
    fun movesAndRanksARole() {
        menu("Roles & permissions")
        awaitText("Moderator")
        rule.onAllNodesWithText("↑")[1].performClick() // Moderator, below Admin
        // A higher position ranks higher: after moving up, Moderator (role 3) is above Admin (role
        // 1).
        await { synchronized(server.lock) { store.roles.getValue(3).position > store.roles.getValue(1).position } }
        rule.onAllNodesWithText("Up")[1].performClick() // Admin, now second
        awaitText("Set level · Admin")
        rule.onNode(hasText("Level") and hasSetTextAction()).performTextReplacement("1")
        last("Save")
        // The level typed is stored as Admin's position.
        await { store.roles.getValue(1).position == 1 }
    }

    @Test
    fun dragsARoleBelowTheNext() {
        menu("Roles & permissions")
        awaitText("Moderator")
        // Dropping Admin onto Moderator places Admin below it, which gives Moderator the higher
        // position.
        drag(rule.onAllNodesWithText("Admin")[0], rule.onAllNodesWithText("Moderator")[0])
        await { synchronized(server.lock) { store.roles.getValue(3).position > store.roles.getValue(1).position } }
    }

    @Test
    fun roleEditorListsOnlyMembers() {
        menu("Roles & permissions")
        tap("Moderator")
        awaitText("Members")
        awaitText("Bob")
        rule.onAllNodesWithText("Carol").assertCountEquals(0) // her friend request doesn't make her a member
    }

    @Test
    fun invitationNamesItsServerAndRefusesAnUnknownCode() {
        signIn("carol")
        rule.onNodeWithContentDescription("Add server").performClick()
        tap("Join with an invite")
        type("Invite link or code", "LOUNGE2025")
        tap("Confirm")
        // The dialog names the server the code belongs to. Close leaves without joining.
        awaitText("Inori Lounge")
        awaitText("Accept invitation")
        tap("Close")
        rule.onNodeWithContentDescription("Add server").performClick()
        tap("Join with an invite")
        type("Invite link or code", "NO-SUCH-CODE")
        tap("Confirm")
        awaitText("This invite is invalid or has expired.")
        // No accept button is offered for the unknown code.
        rule.onAllNodesWithText("Accept invitation").assertCountEquals(0)
    }

    @Test
    fun leavesTheServer() {
        try {
            menu("Leave server", "bob")
            // The menu row and the confirmation button both say "Leave server"; the last clickable
            // one is the confirmation.
            rule.onAllNodes(hasText("Leave server") and hasClickAction()).onLast().performClick()
            // Both the store and the app's server list must lose the lounge.
            await { store.member(2, 1) == null && model.communities.none { it.id() == 1 } }
        } finally {
            restoreBob()
        }
    }

    @Test
    fun malformedInviteCodeSaysWhy() {
        signIn()
        rule.onNodeWithContentDescription("Add server").performClick()
        tap("Join with an invite")
        type("Invite link or code", "no")
        tap("Confirm")
        // "no" has two characters, fewer than the 4–64 a code needs, and it is not a link.
        awaitText("Enter a full invite link or a 4–64 character code", substring = true)
    }
}
