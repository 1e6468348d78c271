/*
 * The channel management jobs, each from MainActivity against the chat server stand-in: Alice, the
 * owner of "Inori Lounge", opens "Channels & categories" from the server menu. Channels and
 * categories a test changes are made for it in the store and removed afterwards, so the seed stays
 * as other tests expect it.
 */
package chat.inorivoice.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import chat.inorivoice.stub.Category
import chat.inorivoice.stub.Channel
import chat.inorivoice.stub.channelAdmin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Runs every test on a 420dp-wide, 1800dp-tall configuration, so long sheets and the manager's
 * tree have room for more rows on screen at once.
 */
@Config(qualifiers = "w420dp-h1800dp")
class ChannelsTest : AppTest() {
    /**
     * Ids of the channels this test added through addChannel; removeMade deletes them after the
     * test.
     */
    private val channels = mutableListOf<Int>()
    /**
     * Ids of the categories added through addCategory, deleted the same way.
     */
    private val categories = mutableListOf<Int>()

    /**
     * Holds server.lock while block runs and returns the block's result. Every store read or write
     * in this class goes through it, so store access does not overlap with other code that locks
     * the same object.
     */
    private fun <T> locked(block: () -> T): T = synchronized(server.lock, block)

    /**
     * Puts the channel straight into the store, so it exists before the app loads anything. The
     * last constructor value is 90 plus the number of channels added so far (90, then 91, and so
     * on), which gives each added channel a different value.
     */
    private fun addChannel(name: String, type: String = "TEXT", categoryId: Int = 1): Int = locked {
        val store = server.store
        // Stores the channel under its own id, records the id for removeMade and returns it.
        Channel(store.nextChannelId(), 1, categoryId, name, type, "", 90 + channels.size).also { store.channels[it.id] = it; channels += it.id }.id
    }

    private fun addCategory(name: String): Int = locked {
        val store = server.store
        // Takes its id from store.nextId over the existing category keys. The id is recorded for
        // removeMade, as for a channel.
        Category(store.nextId(store.categories.keys), 1, name, 9).also { store.categories[it.id] = it; categories += it.id }.id
    }

    /**
     * Matches the exact, case-sensitive name. The result is null until such a channel exists, so
     * callers poll it inside await.
     */
    private fun channelNamed(name: String) = locked { server.store.channels.values.firstOrNull { it.name == name } }

    /**
     * Runs after each test, including one that failed, and puts the store back for the next test.
     */
    @After
    fun removeMade() = locked {
        // Besides the recorded ids, this drops channels named "lobby" or "Games" and categories
        // whose name starts with "Games". Tests create these through the app, so no id is recorded
        // for them; the "Games" prefix also covers the renamed "Games 2".
        val store = server.store
        (channels + store.channels.values.filter { it.name in setOf("lobby", "Games") }.map { it.id }).forEach { store.channels.remove(it) }
        (categories + store.categories.values.filter { it.name.startsWith("Games") }.map { it.id }).forEach { store.categories.remove(it) }
        // The reorder tests move general (channel 1) and announcements (channel 2). These two
        // lines give them back the positions 0 and 1.
        store.channels[1]?.position = 0
        store.channels[2]?.position = 1
    }

    /**
     * Signs in as the default user and waits until community 1 is loaded and open. It then opens
     * the manager from the header's server menu.
     */
    private fun openManager() {
        signIn()
        await { model.communities.isNotEmpty() && model.community == 1 }
        rule.onNodeWithTag("mobile-header-title", useUnmergedTree = true).performClick()
        tap("Channels & categories")
        // Waiting for the title and the first category header ensures the tree is on screen before
        // a test looks for rows in it.
        awaitText("Channels / Categories")
        awaitText("Text channels")
    }

    /**
     * The sibling text, usually a sheet or dialog title, selects one of several buttons with the
     * same label. An example is the settings sheet's Delete versus the confirmation dialog's
     * Delete.
     */
    private fun node(text: String, sibling: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnySibling(hasText(sibling)))

    /**
     * hasText also matches a text field's label, so label names the field. The sibling again
     * limits the match to one sheet.
     */
    private fun field(label: String, sibling: String) = rule.onNode(hasSetTextAction() and hasText(label) and hasAnySibling(hasText(sibling)))

    /** A row of the manager's tree carries the move actions that name it. */
    private fun orders(name: String) = SemanticsMatcher("orders $name") { n ->
        n.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label.endsWith(" $name") } == true
    }

    /** The tree is a lazy list: a node below its end has none until the list is scrolled to it. */
    private fun inTree(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The manager's tree is the scrollable node holding rows with custom actions. When such
        // scrollables nest, the outer one matches too, and onLast takes the later one in traversal
        // order.
        val tree = hasScrollToNodeAction() and hasAnyDescendant(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))
        // performScrollToNode throws while the list or the wanted row is not there yet.
        // runCatching turns that into false, so await tries again.
        await { runCatching { rule.onAllNodes(tree).onLast().performScrollToNode(matcher) }.isSuccess }
        // After the scroll, the row is composed and can be found anywhere in the tree.
        return rule.onNode(matcher)
    }

    /**
     * Requiring the move actions as well as the text selects the tree row, not some other node
     * showing the same name, such as a category chip.
     */
    private fun row(name: String) = inTree(hasText(name) and orders(name))

    /** Adds a text channel named [name] and opens its settings from the manager; gives its id. */
    private fun openSettingsOfNewChannel(name: String): Int {
        // The channel is added before the manager opens, so the tree loads with it.
        val id = addChannel(name)
        openManager()
        row(name).performClick()
        awaitText("Channel settings")
        return id
    }

    /**
     * Only nodes with a Selected property match. This separates chips from plain text with the
     * same words, such as the "VOICE" type chip.
     */
    private fun chip(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    /** Runs the row's accessibility action labelled [label], as TalkBack's actions menu does. */
    private fun action(label: String) {
        // Unlike orders, which matches on the end of the label, this needs the whole label to
        // match, e.g. "Move down general".
        val matcher = SemanticsMatcher(label) { n -> n.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label == label } == true }
        // The action only exists once its row is composed.
        await { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onNode(matcher).fetchSemanticsNode()
        // The action lambda is invoked on the UI thread once it is idle; first throws if the
        // action has gone by then.
        rule.runOnIdle { node.config[SemanticsActions.CustomActions].first { it.label == label }.action() }
    }

    @Test
    fun aChannelDraggedOntoTheNextLandsRightAfterIt() {
        openManager()
        drag(row("general"), row("announcements"))
        // General dropped onto announcements lands right after it: the first three become 2, 1, 3,
        // and channel 3 keeps its place.
        await { model.channelOrder(1, 1).take(3) == listOf(2, 1, 3) }
    }

    @Test
    fun managerListsChannelsByCategoryAndMovesThem() {
        openManager()
        awaitText("Voice channels")
        awaitText("Lounge")
        // Moving general (channel 1) down must raise its stored position above announcements'
        // (channel 2) before the app's order is checked.
        action("Move down general")
        await { locked { server.store.channels.getValue(1).position > server.store.channels.getValue(2).position } }
        // The store check shows the server took the move; this check shows the app's own order
        // followed it.
        await { model.channelOrder(1, 1).take(2) == listOf(2, 1) }
        action("Move up general")
        await { model.channelOrder(1, 1).take(2) == listOf(1, 2) }
        // Category 1 is moved below category 2 and then back up, so the test ends in the starting
        // category order, which removeMade does not reset.
        action("Move down Text channels")
        await { locked { server.store.categories.getValue(1).position > server.store.categories.getValue(2).position } }
        action("Move up Text channels")
        await { locked { server.store.categories.getValue(1).position < server.store.categories.getValue(2).position } }
    }

    @Test
    fun createsAVoiceChannelAndEditsAForum() {
        val forum = addChannel("board", "FORUM")
        openManager()
        tap("New channel")
        awaitText("Channel settings")
        field("Channel name", "Channel settings").performTextInput("lobby")
        // The type chip makes the new channel a voice channel. It still lands in category 1,
        // unlike the voice channel created from the server menu in
        // serverMenuPutsANewVoiceChannelUnderVoiceChannels.
        chip("VOICE").performClick()
        node("Save", "Channel settings").performClick()
        await { channelNamed("lobby")?.let { it.type == "VOICE" && it.categoryId == 1 } == true }
        awaitText("lobby")

        // The forum added at the start is edited next. Waiting for its tag option shows its
        // settings are open.
        row("board").performClick()
        awaitText("Require tags for new posts")
        field("Topic", "Channel settings").performTextInput("Ideas go here")
        // The field is replaced rather than typed into because it starts with a value. "30" is
        // stored as slowModeSeconds 30.
        field("Slow mode", "Channel settings").performTextReplacement("30")
        // The sheet is long, so each lower control is scrolled to before it is clicked.
        node("Add tag", "Channel settings").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Tag name")).performTextReplacement("Bug")
        // Choosing "Voice channels" moves the forum to category 2. The await below uses that
        // change as the sign that the save went through.
        chip("Voice channels").performScrollTo().performClick()
        node("Save", "Channel settings").performScrollTo().performClick()
        await { locked { server.store.channels.getValue(forum).categoryId == 2 } }
        locked {
            val ch = server.store.channels.getValue(forum)
            assertEquals("Ideas go here", ch.topic)
            assertEquals(30, ch.slowModeSeconds)
            // Forum tags are not kept on the channel. They live in the channel admin settings, as
            // a JSON array under "forumTags", and its first entry carries the name typed above.
            assertEquals("Bug", server.store.channelAdmin().settings.getValue(forum).getJSONArray("forumTags").getJSONObject(0).getString("name"))
        }
    }

    /**
     * Uses the same "lobby" name as the manager test, but here the server menu's voice-channel row
     * places the channel in category 2.
     */
    @Test
    fun serverMenuPutsANewVoiceChannelUnderVoiceChannels() {
        signIn()
        await { model.community == 1 }
        // The header title opens the server menu directly, without going through the manager.
        rule.onNodeWithTag("mobile-header-title", useUnmergedTree = true).performClick()
        tap("Create voice channel")
        type("Name", "lobby")
        tap("Confirm")
        await { channelNamed("lobby")?.let { it.type == "VOICE" && it.categoryId == 2 } == true }
    }

    @Test
    fun channelPermissionsTargetMembersAndSayWhenASaveIsRefused() {
        openSettingsOfNewChannel("staff")
        node("Permissions", "Channel settings").performScrollTo().performClick()
        awaitText("Independent permissions")
        // Switches the override target to members; Bob's chip appears once the member list
        // arrives.
        chip("User").performScrollTo().performClick()
        await { rule.onAllNodes(hasText("Bob") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("Carol") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).assertCountEquals(0) // her friend request doesn't make her a member
        locked { server.store.members.removeIf { it.userId == 2 && it.communityId == 1 } } // Bob leaves meanwhile
        // Bob's chip is still listed after he left, so the save names a member the server no
        // longer has.
        chip("Bob").performScrollTo().performClick()
        node("Save", "Channel permissions").performScrollTo().performClick()
        // The refusal must be reported as a refusal, not as a save whose refresh failed.
        awaitText("This channel is unavailable or you cannot manage its permissions.")
        rule.onAllNodesWithText("Changes were saved, but refresh failed. Retry to finish.").assertCountEquals(0)
    }

    @Test
    fun deletingAChannelAsksForItsName() {
        val id = openSettingsOfNewChannel("scratch")
        node("Delete", "Channel settings").performScrollTo().performClick()
        awaitText("Delete channel")
        // "Scratch" differs from "scratch" only in case. The name check is case-sensitive, so the
        // mismatch message shows and the channel stays.
        field("Channel name", "Delete channel").performTextInput("Scratch")
        node("Delete", "Delete channel").performClick()
        awaitText("Channel name does not match")
        assertTrue(locked { id in server.store.channels })
        field("Channel name", "Delete channel").performTextReplacement("scratch")
        node("Delete", "Delete channel").performClick()
        // The channel goes from the store first, and then from the app's channel list.
        await { locked { id !in server.store.channels } }
        await { model.channels.none { it.id() == id } }
    }

    @Test
    fun categoriesAreAddedRenamedReorderedAndDeleted() {
        openManager()
        tap("Add category")
        awaitText("Category name")
        // If the test stops before its own delete, removeMade deletes this category by name.
        type("Name", "Games")
        tap("Confirm")
        await { locked { server.store.categories.values.any { it.name == "Games" } } }
        // The Rename button is found through its ancestor row, whose move actions name "Games".
        inTree(hasText("Rename") and hasAnyAncestor(orders("Games"))).performClick()
        awaitText("Category name")
        rule.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Games 2")
        tap("Confirm")
        await { locked { server.store.categories.values.any { it.name == "Games 2" } } }
        action("Move up Games 2")
        // One step up leaves the renamed category at position 1.
        await { locked { server.store.categories.values.first { it.name == "Games 2" }.position == 1 } }
        inTree(hasText("Delete") and hasAnyAncestor(orders("Games 2"))).performClick()
        awaitText("Delete category and all its channels?")
        node("Delete", "Delete category and all its channels?").performClick()
        // Confirming the dialog removes the category from the store.
        await { locked { server.store.categories.values.none { it.name == "Games 2" } } }
    }

    @Test
    fun channelPermissionsSetARoleOverrideAndSyncWithTheCategory() {
        val id = openSettingsOfNewChannel("staff")
        node("Permissions", "Channel settings").performScrollTo().performClick()
        awaitText("Channel permissions")
        awaitText("Independent permissions")
        // Switches the override target to roles; the Moderator role is role 3 in the store.
        chip("Role").performScrollTo().performClick()
        await { rule.onAllNodes(hasText("Moderator") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).fetchSemanticsNodes().isNotEmpty() }
        // Lets pending composition finish after the chip appears, before it is clicked.
        rule.waitForIdle()
        chip("Moderator").performScrollTo().performClick()
        rule.onAllNodesWithText("Deny")[1].performScrollTo().performClick() // Send messages
        node("Save", "Channel permissions").performScrollTo().performClick()
        // Saving writes a channel override for role 3 that denies SEND_MESSAGES.
        await { locked { server.store.channels.getValue(id).overrides.any { it.roleId == 3 && "SEND_MESSAGES" in it.deny } } }
        // User 2, Bob, holds role 3, so the override takes sending away from him in this channel.
        assertFalse(locked { "SEND_MESSAGES" in server.store.channelPermissions(2, server.store.channels.getValue(id)) })

        node("Permissions", "Channel settings").performScrollTo().performClick()
        awaitText("Sync with category")
        // Syncing drops the channel's own overrides. Afterwards the channel is listed as synced
        // and has no role 3 override left.
        tap("Sync with category")
        awaitText("Sync category permissions?")
        tap("Confirm")
        await { locked { id in server.store.channelAdmin().synced } }
        assertTrue(locked { server.store.channels.getValue(id).overrides.none { it.roleId == 3 } })
    }

    @Test
    fun categoryPermissionsSaveTheTemplateAndReachSyncedChannels() {
        // Creates a new category and a channel in it. The channel is marked synced directly in the
        // store, so the category editor lists it as synced.
        val category = addCategory("Archive")
        val id = addChannel("old news", categoryId = category)
        locked { server.store.channelAdmin().synced += id }
        openManager()
        awaitText("Archive")
        inTree(hasText("Permissions") and hasAnyAncestor(orders("Archive"))).performClick()
        awaitText("Category permissions")
        rule.onAllNodesWithText("Deny")[0].performClick() // @everyone: View channels
        // The channel rows close the editor's lazy list, below the permissions.
        rule.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("View channels"))).performScrollToKey("channel:$id")
        awaitText("old news · Synced with category")
        node("Save", "Category permissions").performClick()
        // Saving stores the category's permissions as a template keyed by the category id.
        await { locked { category in server.store.channelAdmin().templates } }
        // The synced channel took the template: @everyone (role 2) may no longer see it.
        assertTrue(locked { server.store.channels.getValue(id).overrides.any { it.roleId == 2 && "VIEW_CHANNEL" in it.deny } })
        // User 2 holds role 2, so the denied VIEW_CHANNEL hides the channel from that user.
        assertFalse(locked { server.store.canView(2, server.store.channels.getValue(id)) })
    }

    @Test
    fun memberWithoutChannelRightsHasNoManager() {
        signIn("bob")
        await { model.community == 1 }
        rule.onNodeWithTag("mobile-header-title", useUnmergedTree = true).performClick()
        // Waits for a row every member has, so the menu is open. An empty result below then means
        // the manager row is missing, not that the menu has not opened yet.
        awaitText("Mark server as read")
        rule.onAllNodesWithText("Channels & categories").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }
}
