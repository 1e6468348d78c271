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
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import kotlinx.coroutines.launch

@Config(qualifiers = "w420dp-h1800dp")
class ChannelsTest : AppTest() {
    private val channels = mutableListOf<Int>()
    private val categories = mutableListOf<Int>()

    private fun <T> locked(block: () -> T): T = synchronized(server.lock, block)

    private fun addChannel(name: String, type: String = "TEXT", categoryId: Int = 1): Int = locked {
        val store = server.store
        Channel(store.nextChannelId(), 1, categoryId, name, type, "", 90 + channels.size).also { store.channels[it.id] = it; channels += it.id }.id
    }

    private fun addCategory(name: String): Int = locked {
        val store = server.store
        Category(store.nextId(store.categories.keys), 1, name, 9).also { store.categories[it.id] = it; categories += it.id }.id
    }

    private fun channelNamed(name: String) = locked { server.store.channels.values.firstOrNull { it.name == name } }

    @After
    fun removeMade() = locked {
        val store = server.store
        (channels + store.channels.values.filter { it.name in setOf("lobby", "Games") }.map { it.id }).forEach { store.channels.remove(it) }
        (categories + store.categories.values.filter { it.name.startsWith("Games") }.map { it.id }).forEach { store.categories.remove(it) }
        store.channels[1]?.position = 0
        store.channels[2]?.position = 1
    }

    private fun openManager() {
        signIn()
        await { model.communities.isNotEmpty() && model.community == 1 }
        rule.onNodeWithTag("mobile-header-title", useUnmergedTree = true).performClick()
        tap("Channels & categories")
        awaitText("Channels / Categories")
        awaitText("Text channels")
    }

    private fun node(text: String, sibling: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnySibling(hasText(sibling)))

    private fun field(label: String, sibling: String) = rule.onNode(hasSetTextAction() and hasText(label) and hasAnySibling(hasText(sibling)))

    /** A row of the manager's tree: it carries the move actions that name it. */
    private fun row(name: String) = rule.onNode(hasText(name) and SemanticsMatcher("orders $name") { n ->
        n.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label.endsWith(" $name") } == true
    })

    private fun chip(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    /** Runs the row's accessibility action labelled [label], as TalkBack's actions menu does. */
    private fun action(label: String) {
        val matcher = SemanticsMatcher(label) { n -> n.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label == label } == true }
        await { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onNode(matcher).fetchSemanticsNode()
        rule.runOnIdle { node.config[SemanticsActions.CustomActions].first { it.label == label }.action() }
    }

    @Test
    fun memberWithoutChannelRightsHasNoManager() {
        signIn("bob")
        await { model.community == 1 }
        rule.onNodeWithTag("mobile-header-title", useUnmergedTree = true).performClick()
        awaitText("Mark server as read")
        rule.onAllNodesWithText("Channels & categories").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    /** Sends one RPC call the way the app's screens do and gives back its reply or failure. */
    private fun call(path: String, input: org.json.JSONObject): Result<Any?> {
        var result: Result<Any?>? = null
        model.scope.launch { result = runCatching { model.rpc.mutate(path, input) } }
        await { result != null }
        return result!!
    }

}
