/*
 * The attachment and media jobs, each from MainActivity against the chat server stand-in: Bob's
 * message with the attachment is put into "general" first, then Alice opens the channel.
 */
package chat.inorivoice.android

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import chat.inorivoice.stub.Message
import chat.inorivoice.stub.StoredFile
import coil.Coil
import coil.request.Options
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Each test puts into the store a message from account 2 in channel 1 with one attachment, then
 * signs in and works with that attachment's view. Expired addresses are simulated by setting
 * accessExpiresAt to 1, and a renewal shows as that field moving into the future.
 */
class MediaTest : AppTest() {
    private val posted = mutableListOf<Int>()
    /**
     * These bytes are decoded from Base64 once per test instance. They are posted as .png
     * attachments and compared with what gets saved.
     */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")

    /**
     * Removes the messages this test posted, by id.
     */
    @After
    fun removePosted() = posted.forEach { server.store.messages.remove(it) }

    /** Bob's message in general with one attached file. */
    private fun post(name: String, bytes: ByteArray, private: Boolean = false): StoredFile {
        val store = server.store
        // The file id comes from nextId over the existing file ids. The account id 2 and the
        // private flag go into the stored file.
        val file = store.nextId(store.files.values.map { it.id }).let { StoredFile(it, "$it-$name", name, bytes, 2, private) }
        // store.files is keyed by the file's name, so deleting and re-adding that key makes the
        // server stop and resume serving it.
        store.files[file.name] = file
        // The new message has the next free message id, channel 1, author 2, empty text and this
        // one file.
        val message = Message(store.nextId(store.messages.keys), 1, 2, "", System.currentTimeMillis(), attachments = listOf(file))
        store.messages[message.id] = message
        posted += message.id
        return file
    }

    /** Signs in as Alice, opens general and waits for [shown], a text of the posted attachment's view. */
    private fun openGeneral(shown: String) {
        signIn()
        rule.runOnUiThread { model.openChannel(1) }
        awaitText("Welcome to the Inori Lounge!")
        awaitText(shown)
    }

    /** Answers the system save picker with [target]. */
    private fun pick(target: File) {
        // Robolectric records startActivityForResult. The intent must be a create-document
        // request, and it is answered with RESULT_OK and the target file's Uri as the data.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
    }

    /**
     * Flattens the view tree depth first, each view before its children. VideoView is a platform
     * view and has no Compose semantics node to match.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun savesAnAttachmentToThePickedFileRetryingTheSameTargetWithARenewedAddress() {
        // it.toByte() wraps, so the 3000 bytes run 0..127, -128..-1 and then repeat.
        val bytes = ByteArray(3000) { it.toByte() }
        // The file is private with an address already expired at 1 ms, and it is taken out of the
        // store, so the first save fails.
        val file = post("report.pdf", bytes, private = true).apply { accessExpiresAt = 1 }
        server.store.files.remove(file.name)
        openGeneral("Save file…")
        tap("Save file…")
        val target = File(rule.activity.filesDir, "picked.pdf")
        // Makes the content resolver give this stream for the target Uri, so the written bytes can
        // be checked.
        val written = ByteArrayOutputStream().also { shadowOf(rule.activity.contentResolver).registerOutputStream(Uri.fromFile(target), it) }
        pick(target)
        awaitText("The attachment could not be saved to this location", substring = true)
        // The file comes back before the retry. The retry must write the same target and renew the
        // address, as the last two asserts check.
        server.store.files[file.name] = file
        tap("Retry saving to the selected location")
        awaitText("Saved to the selected location.")
        assertArrayEquals(bytes, written.toByteArray())
        assertTrue(file.accessExpiresAt > System.currentTimeMillis())
    }

    /** The stream a gallery item written through MediaStore lands in, whatever row id the insert gives. */
    private fun galleryStream(collection: Uri) = ByteArrayOutputStream().also { out ->
        (1L..100L).forEach { shadowOf(rule.activity.contentResolver).registerOutputStreamSupplier(ContentUris.withAppendedId(collection, it)) { out } }
    }

    @Test
    fun savesAVideoToTheGallery() {
        // A repeating 0..6 byte pattern, so a truncated or reordered copy would fail the
        // comparison.
        val bytes = ByteArray(2048) { (it % 7).toByte() }
        post("clip.mp4", bytes)
        val gallery = galleryStream(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        openGeneral("Save to gallery")
        tap("Save to gallery")
        awaitText("Saved to gallery")
        assertArrayEquals(bytes, gallery.toByteArray())
    }

    @Test
    fun savesAnImageWhoseAddressExpiredToTheGallery() {
        // The refused (expired) address is renewed and the save tried once more.
        post("photo.png", png, private = true).accessExpiresAt = 1
        val gallery = galleryStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        openGeneral("Save to gallery")
        tap("Save to gallery")
        // This save's confirmation is checked through the latest toast, not the screen text.
        await { ShadowToast.getTextOfLatestToast() == "Saved to gallery" }
        assertArrayEquals(png, gallery.toByteArray())
    }

    @Test
    fun imageViewerRenewsAnExpiredAddress() {
        val file = post("photo.png", png, private = true).apply { accessExpiresAt = 1 }
        openGeneral("Open")
        tap("Open")
        awaitText("Close")
        // The viewer's first load is refused (the address expired); it renews the address once by itself.
        await { file.accessExpiresAt > System.currentTimeMillis() }
        tap("Close")
    }

    @Test
    fun videoPlaysInlineAndFullscreenWithTheSessionsHeaders() {
        post("clip.mp4", ByteArray(1024))
        openGeneral("clip.mp4")
        await { rule.onAllNodesWithContentDescription("Play video").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Play video")[0].performClick()
        // The player only exists once playback starts, so the test polls the view tree until a
        // VideoView appears.
        await { views(rule.activity.window.decorView).any { it is VideoView } }
        val video = views(rule.activity.window.decorView).filterIsInstance<VideoView>().single()
        // VideoView keeps its request headers in the private field mHeaders, which is read here by
        // reflection. The app must have passed the session token as a Bearer header.
        val headers = VideoView::class.java.getDeclaredField("mHeaders").apply { isAccessible = true }.get(video) as Map<*, *>
        assertEquals("Bearer ${model.rpc.token}", headers["Authorization"])
        rule.onNodeWithContentDescription("Fullscreen").performClick()
        awaitText("Playing fullscreen")
    }

    @Test
    fun audioPlaysOneAtATime() {
        // Every media player is given a 60,000 ms duration and no preparation delay, so playback
        // starts at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        post("first.mp3", ByteArray(100))
        post("second.mp3", ByteArray(100))
        openGeneral("first.mp3")
        fun count(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size
        await { count("Play") == 2 }
        // Starts the first track; one "Pause" then shows.
        rule.onAllNodesWithContentDescription("Play")[0].performClick()
        await { count("Pause") == 1 }
        // After the first tap, the only "Play" left is the second track's. Tapping it must stop
        // the first track, so again exactly one "Pause" shows.
        rule.onAllNodesWithContentDescription("Play")[0].performClick()
        // The remaining "Play" must sit above the "Pause", meaning the first track stopped and the
        // second one is playing.
        await { count("Pause") == 1 && count("Play") == 1 && rule.onAllNodesWithContentDescription("Play")[0].fetchSemanticsNode().boundsInRoot.top < rule.onAllNodesWithContentDescription("Pause")[0].fetchSemanticsNode().boundsInRoot.top }
    }

    @Test
    fun expiredAudioIsRenewedOnTheFirstPlay() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val file = post("voice.mp3", ByteArray(100), private = true).apply { accessExpiresAt = 1 }
        openGeneral("voice.mp3")
        rule.onNodeWithContentDescription("Play").performClick()
        await { file.accessExpiresAt > System.currentTimeMillis() }
        await { rule.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun opensAFileAttachmentInAnotherApp() {
        val file = post("notes.txt", "notes".toByteArray())
        openGeneral("notes.txt")
        tap("notes.txt")
        val started = shadowOf(rule.activity.application)
        var intent: Intent? = null
        // nextStartedActivity hands out each recorded start once, so the test polls until one
        // appears and keeps it.
        await { started.nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        // The file is opened in another app by its public address on the test origin.
        assertEquals("$ORIGIN/public/${file.name}", intent!!.dataString)
    }

    @Test
    fun imagesShownComeThroughTheAccountsCache() {
        val file = post("logo.png", png)
        openGeneral("Open")
        // The cache key combines the signed-in user's id with the image address, so each account
        // has its own entries.
        val key = AppCache.key(model.ownId.toString(), "$ORIGIN/public/${file.name}")
        // An etag in the cache entry shows that the image went through the cache with the server's
        // response headers.
        await { AppCache.get(rule.activity).read(key)?.etag != null }
    }

    @Test
    fun linkArtworkIsNotFetchedFromThisMachine() {
        val loader = Coil.imageLoader(rule.activity)
        // Asks the fetcher for an artwork address on the test origin. The test expects this to
        // fail with IOException, not to load anything.
        val failure = runCatching { runBlocking { LinkArtworkFetcher().create(LinkArtwork("$ORIGIN/public/x.png"), Options(rule.activity), loader).fetch() } }
        assertTrue(failure.exceptionOrNull() is IOException)
    }

    @Test
    fun anAttachmentTheServerNoLongerGivesOutIsUnavailable() {
        val file = post("gone.pdf", ByteArray(10), private = true)
        openGeneral("Save file…")
        tap("Save file…")
        // The message is removed after the picker opens but before it is answered, so the save
        // finds no source.
        server.store.messages.remove(posted.last())
        pick(File(rule.activity.filesDir, "gone.pdf"))
        awaitText("This attachment is no longer available.")
        // After this failure the model reports the source unavailable for the message id, 1 and
        // the file id.
        assertTrue(model.attachmentSourceUnavailable(Triple(posted.last(), 1, file.id)))
    }
}
