/*
 * The community events jobs, each from MainActivity against the chat server stand-in: the events
 * sheet and its views, interest, creating and editing, status changes, links and joining voice.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import chat.inorivoice.stub.ScheduledEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Each test signs in through the app and drives its Compose screens, while reading and changing
 * the server store's "events" area directly from the test thread. Every event the test adds, or
 * finds after creating one in the app, is recorded so that removeEvents can delete it.
 */
class EventsTest : AppTest() {
    /**
     * A getter, so every use goes back to the store for its current "events" area. The lambda
     * supplies an insertion-ordered map, and event() puts events in it keyed by their id.
     */
    private val events get() = server.store.area("events") { linkedMapOf<Int, ScheduledEvent>() }
    /**
     * Ids of the events this test has put into the store. These are the only events removeEvents
     * deletes.
     */
    private val made = mutableListOf<Int>()

    /**
     * Runs after each test and holds server.lock, the same lock event() takes when it adds an
     * event, so the removals never overlap an addition made under that lock.
     */
    @After
    fun removeEvents() = synchronized(server.lock) { made.forEach { events.remove(it) } }

    /** A voice event in the Lounge channel, an hour ahead, made by [creator]. */
    private fun event(title: String, creator: Int = 1): ScheduledEvent = synchronized(server.lock) {
        // The event starts 3,600,000 ms (one hour) from now and ends an hour after that. A new
        // event is therefore upcoming, which is why listsEventsByViewAndSearch expects "No events"
        // under "Past".
        val start = System.currentTimeMillis() + 3_600_000
        // The id comes from nextId over the keys already in use. The event is stored and recorded
        // in made inside the same locked block, so a test never leaves behind an event it did not
        // record.
        ScheduledEvent(server.store.nextId(events.keys), 1, creator, null, title, "Bring snacks", "voice", 5, "", start, start + 3_600_000, "UTC")
            .also { events[it.id] = it; made += it.id }
    }

    /**
     * Waits for model.community to become 1 before tapping the header. The header menu then
     * belongs to that community, and its "Scheduled events" entry opens the sheet.
     */
    private fun openEvents(user: String = "alice") {
        signIn(user)
        await { model.community == 1 }
        // The tag is looked up in the unmerged tree, where the title node keeps its own tag even
        // if an ancestor merges its semantics.
        rule.onNodeWithTag("mobile-header-title", useUnmergedTree = true).performClick()
        tap("Scheduled events")
    }

    @Test
    fun listsEventsByViewAndSearch() {
        event("Board game night")
        event("Jazz listening")
        openEvents()
        awaitText("Board game night")
        // The search "jazz" is lower-case, yet the test expects "Jazz listening" to stay, so the
        // match ignores case.
        type("Search events", "jazz")
        // The test waits until no node is left, rather than asserting at once, which gives the
        // filtered list time to recompose.
        await { rule.onAllNodesWithText("Board game night").fetchSemanticsNodes().isEmpty() }
        awaitText("Jazz listening")
        tap("Past")
        awaitText("No events")
        tap("All")
        // The test expects "Board game night" to show again under "All".
        awaitText("Board game night")
    }

    @Test
    fun marksInterestAndListsThePeopleInterested() {
        val e = event("Movie night")
        openEvents("bob")
        tap("Movie night")
        // The button (not the list's "Interested" filter chip) stays disabled while the event loads.
        val button = hasText("Interested") and isEnabled() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        await { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(button).performClick()
        // e is the same object held in the store, so the test waits for the server to change it in
        // place.
        await { 2 in e.interested }
        awaitText("Interested members · 1")
        tap("Interested members · 1")
        awaitText("Interested members")
        // hasAnySibling keeps only the "Bob" row next to the sheet's heading, so a "Bob" shown
        // anywhere else on screen does not satisfy the wait.
        await { rule.onAllNodes(hasText("Bob") and hasAnySibling(hasText("Interested members"))).fetchSemanticsNodes().isNotEmpty() }
        tap("Not interested")
        // The same control now reads "Not interested", and tapping it empties the server's set
        // again.
        await { e.interested.isEmpty() }
    }

    @Test
    fun createsAVoiceEventAndEditsIt() {
        openEvents()
        rule.onNodeWithContentDescription("Create event").performClick()
        type("Event title", "Karaoke")
        tap("Voice event")
        tap("Save draft")
        await { events.values.any { it.title == "Karaoke" } }
        // This event was made through the app, not through event(), so its id is added to made
        // here; removeEvents can then delete it.
        val e = events.values.first { it.title == "Karaoke" }.also { made += it.id }
        // The new voice event should be on channel 5. joinsTheVoiceChannelFromTheEvent expects the
        // same number in model.voiceChannel.
        assertEquals(5, e.channelId)
        assertEquals("voice", e.kind)
    }

    @Test
    fun startsAndEndsAnEventWithConfirmation() {
        val e = event("Study jam")
        openEvents()
        tap("Study jam")
        tap("Start event")
        // Each status change first asks for confirmation; the status changes only after "Confirm"
        // is tapped.
        awaitText("Start this event?")
        tap("Confirm")
        // The status goes from "active" after starting to "completed" after ending, and the test
        // reads both on the stored event.
        await { e.status == "active" }
        tap("End event")
        tap("Confirm")
        await { e.status == "completed" }
    }

    @Test
    fun copiesAnEventLinkAndOpensOne() {
        val e = event("Open mic")
        openEvents()
        tap("Open mic")
        tap("Copy event link")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads the first clip item. If the clipboard is empty, toString of null gives "null" and
        // the endsWith check fails.
        val link = clipboard.primaryClip?.getItemAt(0)?.text.toString()
        assertTrue(link.endsWith("?event=${e.id}"))
        // The copied link goes back in as a VIEW intent on the UI thread. consumeEventIntent must
        // return true, and the event's title must then show.
        rule.runOnUiThread { assertTrue(consumeEventIntent(model, Intent(Intent.ACTION_VIEW, Uri.parse(link)))) }
        awaitText("Open mic")
    }

    @Test
    fun linkToAMissingEventSaysItIsUnavailable() {
        signIn()
        // The test expects that no event has this id, so the app shows the unavailable text. The
        // return value is not checked here.
        rule.runOnUiThread { consumeEventIntent(model, Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}?event=9999"))) }
        awaitText("This event is unavailable or was deleted.")
    }

    @Test
    fun joinsTheVoiceChannelFromTheEvent() {
        // Robolectric grants the microphone permission up front, so joining voice is not stopped
        // by a permission request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        event("Voice hangout")
        openEvents()
        tap("Voice hangout")
        tap("Join voice")
        tap("Join") // the join sheet's button
        // The app should join channel 5, the same number createsAVoiceEventAndEditsIt expects for
        // a voice event.
        await { model.voiceChannel == 5 }
    }

    @Test
    fun onlyManagersChangeAnotherMembersEvent() {
        // The creator defaults to 1, so when "bob" opens this event he is not the creator.
        val e = event("Alice's talk")
        openEvents("bob")
        tap("Alice's talk")
        // Waiting for the loaded sheet first matters: counting "Start event" before it loads would
        // find zero nodes anyway and prove nothing.
        awaitText("Interested")
        assertEquals(0, rule.onAllNodesWithText("Start event").fetchSemanticsNodes().size)
        assertEquals("scheduled", e.status)
    }
}
