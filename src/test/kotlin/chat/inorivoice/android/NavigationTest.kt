/*
 * The home navigation jobs, each from MainActivity against the chat server stand-in: the
 * community rail, the header, the channel list, the long-press dialogs, the quick switcher and
 * moving between pages.
 */
package chat.inorivoice.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import chat.inorivoice.stub.Channel
import chat.inorivoice.stub.Message
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * These tests rely on the seeded store: community 1 "Inori Lounge" with channels 1 "general" and 2
 * "announcements", community 2 "Study Hall", and conversation 100 with "bob". They check screens
 * and the model's page, tab, community and channel values.
 */
class NavigationTest : AppTest() {
    /** The shown header's title; the home list kept behind a page clears its semantics, so the merged tree. */
    private fun header() = rule.onNodeWithTag("mobile-header-title")

    /**
     * Opens the quick switcher and types the query. The placeholder lists the prefixes, such as
     * "#" for channels and "@" for direct messages.
     */
    private fun quickSwitch(query: String) {
        rule.onNodeWithContentDescription("Quick switch").performClick()
        type("Search servers, #channels, !voice, *servers or @direct messages", query)
    }

    /** A message from Bob that Alice has not read yet. */
    private fun unreadFromBob(channelId: Int) = synchronized(server.lock) {
        // Adds the message under server.lock. It gets the next free id, and account 2 is its
        // author.
        val store = server.store
        val id = store.nextId(store.messages.keys)
        store.messages[id] = Message(id, channelId, 2, "ping", System.currentTimeMillis())
    }

    @Test
    fun railSwitchesCommunityAndGoesHome() {
        signIn()
        awaitText("general")
        rule.onNodeWithContentDescription("Study Hall").performClick()
        awaitText("homework")
        assertEquals(2, model.community)
        // Once community 2 is shown, no "general" node from community 1 remains.
        rule.onAllNodesWithText("general").assertCountEquals(0)
        rule.onNodeWithContentDescription("Messages").performClick()
        // The "Messages" entry on the rail moves to the friends tab, and the header reads
        // "Messages".
        await { model.tab == "friends" }
        header().assertTextEquals("Messages")
    }

    @Test
    fun headerNamesTheShownCommunity() {
        signIn()
        await { model.community == 1 }
        header().assertTextEquals("Inori Lounge")
    }

    @Test
    fun userWithOnlyAConversationHasNoChannels() {
        // Adds channel 101 of kind "direct" with members 3 and 1. The test expects "carol" still
        // to see no channels, because the conversation is not listed among channels.
        synchronized(server.lock) { server.store.channels[101] = Channel(101, 0, null, "", "TEXT", "", 0, kind = "direct", memberIds = mutableListOf(3, 1)) }
        signIn("carol")
        awaitText("No channels available")
    }

    @Test
    fun eachChannelKeepsItsOwnComposerText() {
        signIn()
        tap("general")
        awaitText("Welcome to the Inori Lounge!")
        // The unsent draft stays only in channel 1's composer. Channel 2 must not show it, and
        // going back to general brings it back.
        rule.onNodeWithTag("composer").performTextInput("half a thought")
        rule.onNodeWithContentDescription("Back").performClick()
        tap("announcements")
        await { model.page == "chat" && model.channel == 2 }
        rule.onAllNodesWithText("half a thought").assertCountEquals(0)
        rule.onNodeWithContentDescription("Back").performClick()
        tap("general")
        awaitText("half a thought")
    }

    @Test
    fun channelListCollapsesCategoriesAndOpensTextChannels() {
        signIn()
        awaitText("Lounge")
        tap("Text channels")
        // Tapping the category header hides its channels, and a second tap shows them again.
        await { rule.onAllNodesWithText("general").fetchSemanticsNodes().isEmpty() }
        tap("Text channels")
        awaitText("general")
        tap("general")
        await { model.page == "chat" && model.channel == 1 }
        header().assertTextEquals("# general")
    }

    @Test
    fun longPressMarksChannelAndCategoryRead() {
        unreadFromBob(1)
        unreadFromBob(2)
        signIn()
        // The unread mark on channel 1 confirms that the message added before sign-in has been
        // counted.
        await { rule.onAllNodesWithTag("channel-unread-1", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("general").performTouchInput { longClick() }
        awaitText("Mark this channel's existing messages as read.")
        tap("Mark as read")
        // Both the store's unread count and the model's "unread" field for channel 1 must drop to
        // 0.
        await { server.store.unread(1, 1) == 0 && model.channels.first { it.id() == 1 }.optInt("unread") == 0 }
        rule.onNodeWithText("Text channels").performTouchInput { longClick() }
        awaitText("Mark this category's existing messages as read.")
        tap("Mark as read")
        // Marking the category also clears channel 2's unread message.
        await { server.store.unread(1, 2) == 0 }
    }

    @Test
    fun quickSwitcherFiltersByPrefixAndOpensTheChoice() {
        signIn()
        awaitText("general")
        quickSwitch("@")
        // With the "@" prefix, only conversations are listed.
        awaitText("Bob")
        // The home list behind the dialog still shows the channel; the switcher lists none.
        rule.onAllNodes(hasText("announcements") and hasAnyAncestor(isDialog())).assertCountEquals(0)
        // The text is appended to "@", giving "@x".
        rule.onNodeWithText("@").performTextInput("x") // no conversation matches "x"
        awaitText("No matching servers, channels or conversations")
        tap("Cancel")
        quickSwitch("#ann")
        awaitText("announcements")
        // The IME action opens the top match of the list.
        rule.onNodeWithText("#ann").performImeAction()
        await { model.page == "chat" && model.channel == 2 }
        quickSwitch("*study")
        awaitText("Study Hall")
        rule.onNodeWithText("*study").performImeAction()
        // Choosing a community goes to its channels page, not into a chat.
        await { model.page == "channels" && model.community == 2 }
    }

    @Test
    fun backLeavesPagesForTheLastHome() {
        signIn()
        awaitText("general")
        tap("general")
        await { model.page == "chat" }
        rule.onNodeWithContentDescription("Back").performClick()
        await { model.page == "channels" && model.tab == "home" }
        tap("Alice")
        await { model.tab == "you" }
        rule.waitForIdle() // the page's back handler is enabled by the next composition
        // Presses system back through the activity's dispatcher, which takes the "you" tab back to
        // home.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { model.tab == "home" }
        quickSwitch("@bob")
        awaitText("Bob")
        rule.onNodeWithText("@bob").performImeAction()
        // Channel 100 is the conversation with "bob".
        await { model.page == "chat" && model.channel == 100 }
        rule.waitForIdle()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back from a conversation opened on the home tab should return to the friends tab, not to
        // home.
        await { model.page == "channels" && model.tab == "friends" }
    }
}
