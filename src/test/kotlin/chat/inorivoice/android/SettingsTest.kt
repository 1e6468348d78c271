/*
 * The settings jobs (the settings page, account sync, cache, recording folder, version info, message alerts) and sign
 * out, each from MainActivity against the chat server stand-in, then the rules they rest on. A
 * second device of the same or another account is a plain Rpc client of the stand-in.
 */
package chat.inorivoice.android

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import chat.inorivoice.stub.Event
import chat.inorivoice.stub.json
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Each test signs in through the activity, acts through the UI, and checks the result through the
 * store or a second Rpc client of the same account. State a test changes is set back in its
 * finally block.
 */
class SettingsTest : AppTest() {
    /**
     * A getter, so each use reads the current server.store.
     */
    private val store get() = server.store

    /** Opens settings from the own profile, on the section chip given. */
    private fun openSettings(chip: String? = null) {
        // Signs in only when needed, so a test that already signed in keeps its session and open
        // channel.
        if (!model.loggedIn) signIn()
        rule.runOnUiThread { model.setTab("you") }
        tap("Edit profile & settings")
        awaitText("Settings")
        // With no chip given, settings stay on the section they open on.
        chip?.let { tap(it) }
    }

    /** Scrolls whichever list holds [text] to it. */
    private fun reveal(text: String) {
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        // performScrollToNode throws when a list has no matching child, and runCatching turns that
        // into failure. The helper then tries the next list and stops at the first that scrolled.
        // If none did it returns quietly, and the following tap fails.
        for (i in 0 until lists.fetchSemanticsNodes().size) if (runCatching { lists[i].performScrollToNode(hasText(text)) }.isSuccess) return
    }

    /**
     * Every call logs in anew with the "<user>-pass" password and connects with language "en",
     * giving a separate client.
     */
    private fun device(user: String) = Rpc(server.url).also { runBlocking { it.connect(it.login(user, "$user-pass"), "en") } }
    /**
     * Reads userData.get and picks that channel's draft row, or null when there is none.
     */
    private fun Rpc.draft(channel: Int) = jo(runBlocking { query("userData.get") }).rows("drafts").firstOrNull { it.id("channelId") == channel }
    /**
     * Gives the stored value for key, or null when the account has no such preference.
     */
    private fun Rpc.preference(key: String) = jo(runBlocking { query("userData.get") }).rows("preferences").firstOrNull { it.s("key") == key }?.opt("value")

    /**
     * Waits until the composer's [text] reached the model (the field reports it from a composition
     * effect, which runs on the test clock), then lets the main looper's clock run past the pause
     * after typing, after which the draft is saved.
     */
    private fun afterPause(text: String) {
        await { model.composer == text }
        // Only the main looper's clock moves here, by one second, so any save timer set after
        // typing fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Ids of the notifications currently shown. The tests compare them with message ids.
     */
    private val shownIds get() = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).activeNotifications.map { it.id }

    @Test
    fun settingsPageChangesThemeMotionAndLanguageForTheAccount() {
        // The second client reads what the server stored for the account, not what the app shows.
        val phone = device("alice")
        try {
            openSettings("Appearance")
            tap("Light")
            // "Light" is stored as the theme "pearl".
            await { model.theme == "pearl" }
            tap("Reduce motion")
            await { model.reduceMotion }
            tap("Language")
            tap("中文")
            // The Chinese heading shows that the UI language switched at once.
            awaitText("应用语言")
            // Both choices must be saved to the account, not just applied locally.
            await { phone.preference("language") == "zh" && phone.preference("theme") == "pearl" }
        } finally {
            // Set back on the server so later tests start with English and the system theme.
            runBlocking { for ((key, value) in listOf("language" to "en", "theme" to "system")) phone.mutate("userData.savePreference", obj("key" to key, "value" to value)) }
        }
    }

    @Test
    fun profileEditorSavesAndPasswordChangeReportsAWrongCurrentPassword() {
        try {
            openSettings("Profile")
            tap("Edit profile")
            rule.onNodeWithText("Display name").performTextReplacement("Alicia")
            tap("Save")
            // The store must hold the new name before the new name is expected on screen.
            await { store.users.getValue(1).name == "Alicia" }
            awaitText("Alicia")
            tap("Account")
            tap("Update password")
            type("Current password", "wrong-pass")
            type("New password", "alice-new")
            type("Repeat password", "alice-new")
            // More than one node reads "Change password". The last one is clicked.
            rule.onAllNodesWithText("Change password").onLast().performClick()
            // A wrong current password is refused with a message, and the stored password stays
            // "alice-pass".
            awaitText("Could not update your password", substring = true)
            rule.onNodeWithText("Current password").performTextReplacement("alice-pass")
            rule.onAllNodesWithText("Change password").onLast().performClick()
            await { store.users.getValue(1).password == "alice-new" }
        } finally {
            // Under server.lock because server threads use the same user records.
            synchronized(server.lock) { store.users.getValue(1).apply { name = "Alice"; password = "alice-pass" } }
        }
    }

    @Test
    fun signOutAsksFirstThenReturnsToSignIn() {
        openSettings("Account")
        tap("Log out")
        awaitText("Log out?")
        tap("Log out now")
        await { !model.loggedIn }
        awaitText("Log in")
    }

    @Test
    fun unsentTextStaysWithTheAccountThatSignedOut() {
        signIn()
        rule.runOnUiThread { model.openChannel(1) }
        rule.onNodeWithTag("composer").performTextInput("alice only")
        // The text must reach the model before signing out, so it was truly unsent text and not
        // lost input.
        await { model.composer == "alice only" }
        openSettings("Account")
        tap("Log out")
        tap("Log out now")
        await { !model.loggedIn }
        signIn("bob")
        rule.runOnUiThread { model.openChannel(1) }
        await { model.channel == 1 }
        // In the same channel, Bob's composer must be empty: alice's unsent text is not carried to
        // another account.
        assertEquals("", model.composer)
    }

    @Test
    fun accountSyncSavesPreferencesAndSettlesADraftConflict() {
        signIn()
        val phone = device("alice")
        try {
            rule.runOnUiThread { model.openChannel(1) }
            awaitText("Welcome to the Inori Lounge!")
            // Drafts are only synced once cloud sync is on, so typing waits for it.
            await { model.cloud.enabled }
            rule.onNodeWithTag("composer").performTextInput("draft one")
            afterPause("draft one")
            await { phone.draft(1)?.s("content") == "draft one" }
            // The phone writes the same draft meanwhile, so the next save here conflicts.
            runBlocking { phone.mutate("userData.saveDraft", obj("channelId" to 1, "content" to "from the phone", "expectedRevision" to phone.draft(1)!!.optInt("revision"))) }
            rule.onNodeWithTag("composer").performTextInput(" more")
            // This save carries the revision alice's client last saw. The phone has moved the
            // draft on meanwhile, so the save conflicts.
            afterPause("draft one more")
            await { model.cloud.conflicts().isNotEmpty() }
            openSettings("Account sync")
            // [0] takes the first of the nodes with that text.
            val mentions = rule.onAllNodesWithText("Mentions, replies & DMs")[0]
            // Choosing it again changes nothing, so a choice lost while the section loads is made again.
            await { runCatching { mentions.assertIsEnabled().performClick() }; model.notificationMode == "mentions" }
            // The chosen mode must also be stored on the account, as the phone reads it.
            assertEquals("mentions", phone.preference("notifications"))
            reveal("Keep local")
            awaitText("Draft conflict · channel 1")
            tap("Keep local")
            await { model.cloud.conflicts().isEmpty() }
            // Choosing "Keep local" must send alice's text to the server, replacing the phone's.
            assertEquals("draft one more", phone.draft(1)?.s("content"))
        } finally {
            runBlocking {
                // Notifications go back to "all", and the draft is emptied with its current
                // revision so the write is not itself a conflict.
                phone.mutate("userData.savePreference", obj("key" to "notifications", "value" to "all"))
                phone.draft(1)?.let { phone.mutate("userData.saveDraft", obj("channelId" to 1, "content" to "", "expectedRevision" to it.optInt("revision"))) }
            }
        }
    }

    @Test
    fun draftEditedWhileItsSaveAwaitsTheServerIsSavedWithoutConflict() {
        signIn()
        // The original handler is kept so it can be wrapped here and put back in finally.
        val save = server.routes["userData.saveDraft"]!!.handler!!
        server.routes.mutation("userData.saveDraft") { call -> Thread.sleep(2_000); save(call) } // a slow server
        try {
            rule.runOnUiThread { model.openChannel(1) }
            await { model.cloud.enabled }
            rule.onNodeWithTag("composer").performTextInput("slow one")
            afterPause("slow one")
            rule.onNodeWithTag("composer").performTextInput(" two")
            // The second edit is typed while the first save still sleeps on the server.
            afterPause("slow one two")
            // No draft may be left pending, and the cloud snapshot must hold the later text.
            await { model.cloud.pendingDrafts().isEmpty() && model.cloud.snapshot.rows("drafts").any { it.s("content") == "slow one two" } }
        } finally {
            server.routes.mutation("userData.saveDraft", save)
        }
    }

    @Test
    fun draftTypedJustBeforeAnotherChannelOpensIsSaved() {
        signIn()
        rule.runOnUiThread { model.openChannel(1) }
        await { model.cloud.enabled }
        // Typed, and another channel opened within the pause after typing (no clock moves between them).
        rule.runOnUiThread { model.composer = "left behind" }
        // sendApplyNotifications makes the snapshot write visible to observers at once. idle()
        // then runs the queued main-looper work without moving the clock.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        rule.runOnUiThread { model.openChannel(2) }
        Snapshot.sendApplyNotifications()
        // The clock moves past the pause only after channel 2 is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The saved draft must belong to channel 1, where the text was typed.
        await { model.cloud.snapshot.rows("drafts").any { it.id("channelId") == 1 && it.s("content") == "left behind" } }
    }

    @Test
    fun cacheSettingsChangeCapacityAndClear() {
        val cache = AppCache.get(rule.activity)
        // A 50,000-byte image is written under the cache's current epoch, so there is something to
        // measure and clear.
        cache.write("cached-image", CachedAsset(ByteArray(50_000), "image/png", null, 0L), cache.epoch())
        try {
            openSettings("Storage")
            awaitText("Used", substring = true)
            tap("512 MB")
            await { cache.capacityMb == 512 }
            tap("Clear cache")
            awaitText("Clear cache?")
            tap("Clear")
            // Clearing must leave the image store at zero bytes.
            await { cache.images.sizeBytes() == 0L }
        } finally {
            // The capacity is set to 256 MB afterwards, even when the test fails.
            cache.setCapacityMb(256)
        }
    }

    @Test
    fun recordingFolderIsChosenInStorage() {
        openSettings("Storage")
        reveal("Choose recording folder")
        tap("Choose recording folder")
        val shadow = shadowOf(rule.activity)
        var picker: Intent? = null
        // Only an ACTION_OPEN_DOCUMENT_TREE intent counts as the folder picker.
        await { picker = shadow.peekNextStartedActivityForResult()?.intent?.takeIf { it.action == Intent.ACTION_OPEN_DOCUMENT_TREE }; picker != null }
        shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARecordings")))
        awaitText("Recording folder updated.")
        // Once a folder is set, the option to ask where to save each time is offered.
        awaitText("Ask where to save each time")
    }

    @Test
    fun versionInfoIsCopiedOnTap() {
        openSettings("About")
        awaitText("Inori 3.0.6.5 (41)")
        tap("Copy version information")
        awaitText("Version information copied")
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text starts with the version line, then a newline and "Android".
        assertTrue(clip.getItemAt(0).text.startsWith("Inori 3.0.6.5 (41)\nAndroid"))
    }

    @Test
    fun alertRepeatsOtherAccountsAndMutedMessagesAreDropped() {
        signIn()
        // Once a mention is shown, this device is registered and follows its alerts.
        val first = runBlocking { device("bob").mutate("messages.send", obj("channelId" to 1, "content" to "@alice first")) } as Number
        await { first.toInt() in shownIds }
        // Publishes a push alert to user 1. The account defaults to 1, alice's own.
        fun push(key: String, message: Int, account: Int = 1) = server.publish(Event("push",
            json("userId" to 1, "alert" to json("accountId" to account, "key" to key, "kind" to "inbox", "channelId" to 1, "messageId" to message))))
        push("n1", 90005)
        await { 90005 in shownIds }
        // All notifications are cleared so the next checks see only what the following pushes
        // show.
        rule.activity.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Key "n1" is sent again, "n2" is for another account, and "n3" is new.
        push("n1", 90005)
        push("n2", 90006, account = 2)
        push("n3", 90007)
        await { 90007 in shownIds }
        // Only 90007 is shown. The repeated key and the other account's alert were both dropped.
        assertEquals(listOf(90007), shownIds)
        // An account that mutes messages gets no alert for a mention.
        val phone = device("alice")
        try {
            // The mute is saved from the phone, so alice's device learns of it from the server.
            runBlocking { phone.mutate("userData.savePreference", obj("key" to "notifications", "value" to "none")) }
            val muted = runBlocking { device("bob").mutate("messages.send", obj("channelId" to 1, "content" to "@alice muted")) } as Number
            // The pushed alert is a marker sent after the mention. Once 90008 is shown, the muted
            // mention would already have appeared if it were to.
            push("n4", 90008)
            await { 90008 in shownIds }
            assertTrue(muted.toInt() !in shownIds)
        } finally {
            // Notifications are set back to "all" for later tests.
            runBlocking { phone.mutate("userData.savePreference", obj("key" to "notifications", "value" to "all")) }
        }
    }
}
