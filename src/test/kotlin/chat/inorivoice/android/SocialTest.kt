/*
 * The social jobs (friends, conversations, profiles), each from MainActivity against the chat server
 * stand-in, then the rules they rest on. Each test first sets the relations it needs in the store.
 */
package chat.inorivoice.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import chat.inorivoice.stub.RpcError
import chat.inorivoice.stub.StoredFile
import chat.inorivoice.stub.logins
import chat.inorivoice.stub.json
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test sets the relations and records it depends on under server.lock, then drives the UI.
 * Most check the outcome in the store; some check only on screen.
 */
class SocialTest : AppTest() {
    /**
     * A getter, so each use reads the current server.store.
     */
    private val store get() = server.store

    /** Sets the relation between two users in both directions (null removes it). */
    private fun relate(a: Int, b: Int, type: String?) = synchronized(server.lock) {
        // Both directions are removed before the new type is set, so no stale pair is left behind.
        // A null type leaves the two users unrelated.
        store.relations.remove(a to b); store.relations.remove(b to a)
        if (type != null) store.setRelation(a, b, type)
    }

    /** Opens the friends tab with the rail's messages button. */
    private fun openFriends() {
        rule.waitForIdle()
        // One back press is sent only when another page is open. The wait then demands the
        // channels page.
        if (model.page != "channels") rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { model.page == "channels" }
        // The Messages button is clicked only when the friends tab is not already chosen.
        if (model.tab != "friends") rule.onNodeWithContentDescription("Messages").performClick()
        await { rule.onAllNodesWithTag("friends-list").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens the own profile from the account bar, then settings at [section] ("" stays on the profile). */
    private fun openOwn(section: String = "") {
        // Taps the account bar by the name "Alice", so it only works while signed in as alice.
        tap("Alice")
        await { model.tab == "you" }
        if (section.isEmpty()) return
        tap("Edit profile & settings")
        await { model.page == "settings" }
        // The section name also appears elsewhere on the settings page. The last match is clicked.
        rule.onAllNodesWithText(section).onLast().performClick()
    }

    @Test
    fun friendsPageShowsConversationsAndOnlineFriendsAndPullsToRefresh() {
        relate(1, 2, "friend")
        // Bob is set online so he counts among the online friends.
        synchronized(server.lock) { store.users.getValue(2).status = "online" }
        signIn()
        openFriends()
        awaitText("DM with Bob")
        // The name is changed after the page is shown, so "DM with Robert" can only appear after a
        // refresh.
        synchronized(server.lock) { store.users.getValue(2).name = "Robert" }
        try {
            // A pull injected while the page still settles can be lost: it is pulled again every 5 s.
            var pulled = 0L
            await {
                if (System.currentTimeMillis() - pulled > 5_000) {
                    pulled = System.currentTimeMillis()
                    // The slow one-second swipe is repeated at most every five seconds while the
                    // new name is awaited.
                    rule.onNodeWithTag("friends-list").performTouchInput { swipeDown(durationMillis = 1_000) }
                }
                rule.onAllNodesWithText("DM with Robert").fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            // Bob's name is set back even when the wait fails.
            synchronized(server.lock) { store.users.getValue(2).name = "Bob" }
        }
    }

    @Test
    fun directoryAcceptsAnIncomingRequest() {
        // Carol's outgoing request to alice gives alice an incoming one to accept.
        relate(3, 1, "outgoing")
        signIn()
        openFriends()
        tap("Your friends")
        tap("Requests")
        awaitText("Carol")
        tap("Accept")
        // Accepting must make the pair friends, as seen from alice's side.
        await { store.relations[1 to 3] == "friend" }
    }

    @Test
    fun addsAFriendByName() {
        // Bob and Carol start unrelated, so the request is new.
        relate(2, 3, null)
        signIn("bob")
        openFriends()
        rule.onNodeWithContentDescription("Add friend").performClick()
        type("Username", "carol")
        tap("Confirm")
        // Sending a request records it in both directions: outgoing for Bob, incoming for Carol.
        await { store.relations[2 to 3] == "outgoing" && store.relations[3 to 2] == "incoming" }
    }

    @Test
    fun startsADirectConversationAndClosesIt() {
        relate(1, 3, "friend")
        // Any existing direct channel between alice and Carol is removed, so tapping her starts a
        // new one.
        synchronized(server.lock) { store.channels.values.removeAll { it.kind == "direct" && it.memberIds.toSet() == setOf(1, 3) } }
        signIn()
        openFriends()
        awaitText("Carol")
        tap("Carol")
        await { model.page == "chat" && model.conversations.any { it.id("userId") == 3 && it.id("channelId") == model.channel } }
        openFriends()
        tap("Your friends")
        awaitText("Carol")
        // Carol's name appears more than once. The last match is opened.
        rule.onAllNodesWithText("Carol").onLast().performClick()
        tap("Close conversation")
        // The first tap asks for confirmation, and the last node with that text confirms.
        rule.onAllNodesWithText("Close conversation").onLast().performClick()
        await { model.conversations.none { it.id("userId") == 3 } }
    }

    @Test
    fun createsRenamesAndLeavesAGroup() {
        relate(1, 2, "friend")
        signIn()
        openFriends()
        tap("New group")
        type("Group name", "Trio")
        // Bob is picked from the member list, which is the last node with his name.
        rule.onAllNodesWithText("Bob").onLast().performClick()
        tap("Create")
        await { model.page == "chat" && model.groupConversation()?.s("name") == "Trio" }
        val id = model.channel
        openFriends()
        rule.onNodeWithContentDescription("Trio").performClick()
        // Two members: alice and Bob.
        awaitText("Members (2)")
        rule.onNodeWithText("Group name").performTextReplacement("Trio Two")
        tap("Rename")
        await { store.channels[id]?.name == "Trio Two" }
        tap("Leave group")
        tap("Confirm")
        // After leaving, only Bob remains, and the group is gone from alice's conversations.
        await { store.channels[id]?.memberIds == listOf(2) && model.conversations.none { it.id("channelId") == id } }
    }

    @Test
    fun friendInviteLinkIsCreatedCopiedAndAccepted() {
        relate(1, 3, null)
        signIn("carol")
        // The link is handed to the model as if the app had been opened from it.
        rule.runOnUiThread { consumeNavigationIntent(model, Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}/?friendInvite=ALICE-FRIEND"))) }
        tap("Send friend request")
        await { store.relations[3 to 1] == "outgoing" }
        rule.onNodeWithContentDescription("Add server").performClick()
        tap("Invite a friend (no server membership)")
        tap("复制")
        // The first tap of that button brings up the link, and the second copies it.
        awaitText("friendInvite=", substring = true)
        tap("复制")
        awaitText("Link copied")
    }

    @Test
    fun friendInviteThatCannotBeCreatedSaysSo() {
        signIn()
        val create = server.routes["invites.createFriend"]!!.handler!!
        // The route now throws an INTERNAL RpcError, and the original handler is put back in
        // finally.
        server.routes.mutation("invites.createFriend") { throw RpcError("INTERNAL", "Invite service unavailable") }
        try {
            rule.onNodeWithContentDescription("Add server").performClick()
            tap("Invite a friend (no server membership)")
            tap("复制")
            awaitText("Could not create the invite link. Try again.")
        } finally {
            server.routes.mutation("invites.createFriend", create)
        }
    }

    @Test
    fun friendLinkOpenedSignedOutIsSpentBySigningIn() {
        relate(1, 3, null)
        // The link is opened before anyone signs in.
        rule.runOnUiThread { consumeNavigationIntent(model, Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}/?friendInvite=ALICE-FRIEND"))) }
        tap("Continue to sign in")
        signIn("carol")
        // Signing in as Carol spends the pending link: her request to alice is stored and nothing
        // stays pending.
        await { store.relations[3 to 1] == "outgoing" && model.friendLinks.pending == null }
        // No invitation prompt may remain after the link is spent.
        rule.onAllNodesWithText("Friend invitation").assertCountEquals(0)
    }

    @Test
    fun profileEditorSavesOnlyAValidColour() {
        signIn()
        openOwn("Profile")
        tap("Edit profile")
        // Five hex digits after "#" must keep Save disabled. Six are accepted and saved.
        rule.onNodeWithText("Profile color").performTextReplacement("#12345")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("Profile color").performTextReplacement("#123456")
        tap("Save")
        await { store.users.getValue(1).profile.optString("profileColor") == "#123456" }
    }

    @Test
    fun profileSheetBlocksAfterConfirmation() {
        relate(1, 2, "friend")
        try {
            signIn()
            openFriends()
            tap("Your friends")
            awaitText("Bob")
            rule.onAllNodesWithText("Bob").onLast().performClick()
            awaitText("Copy username")
            tap("Block user")
            tap("Block")
            // Blocking sets alice's side to "blocked" and removes Bob's side entirely.
            await { store.relations[1 to 2] == "blocked" && store.relations[2 to 1] == null }
        } finally {
            // The friendship is set again so later tests find the relation they expect.
            relate(1, 2, "friend")
        }
    }

    @Test
    fun presenceAndCustomStatusAreSaved() {
        signIn()
        openOwn()
        tap("Do not disturb")
        await { store.users.getValue(1).status == "dnd" }
        tap("Custom status")
        type("Custom status message", "At lunch")
        tap("Save")
        await { store.users.getValue(1).profile.optJSONObject("customStatus")?.optString("text") == "At lunch" }
        awaitText("At lunch")
    }

    @Test
    fun avatarIsRemovedAfterConfirmation() {
        synchronized(server.lock) {
            // The file is registered in the store, and its JSON is set as the avatar, so there is
            // one to remove.
            val file = StoredFile(90, "90-me.png", "me.png", ByteArray(8), 1, false).also { store.files[it.name] = it }
            store.users.getValue(1).profile.put("avatar", store.fileJson(file))
        }
        signIn()
        openOwn("Profile")
        tap("Remove avatar")
        awaitText("Remove avatar?")
        tap("Remove")
        await { !store.users.getValue(1).profile.has("avatar") }
    }

    @Test
    fun recentLoginRevealsAddressAndPlace() {
        signIn()
        // The login row is added after sign-in, so it is read when the Recent logins page opens.
        synchronized(server.lock) { store.logins() += json("id" to 999, "userId" to 1, "createdAt" to 1L, "ip" to "192.0.2.8", "country" to "Chile", "region" to "", "city" to "Santiago") }
        openOwn("Account")
        tap("Recent logins")
        awaitText("Show address and location")
        // The address stays hidden until it is asked for.
        assertTrue(rule.onAllNodesWithText("192.0.2.8").fetchSemanticsNodes().isEmpty())
        // The first node with that label is clicked. Then both the place and the address must
        // appear.
        rule.onAllNodesWithText("Show address and location")[0].performClick()
        awaitText("Chile · Santiago")
        awaitText("192.0.2.8")
    }

    @Test
    fun unknownFriendInviteSaysWhyItCannotBeAccepted() {
        signIn()
        rule.runOnUiThread { consumeNavigationIntent(model, Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}/?friendInvite=NO-SUCH-CODE"))) }
        tap("Send friend request")
        // An unknown code must give a message that says why it cannot be accepted.
        awaitText("This friend invitation expired, was used, or cannot be accepted.")
    }
}
