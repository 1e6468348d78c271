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
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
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

class MediaTest : AppTest() {
    private val posted = mutableListOf<Int>()
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")

    @After
    fun removePosted() = posted.forEach { server.store.messages.remove(it) }

    /** Bob's message in general with one attached file. */
    private fun post(name: String, bytes: ByteArray, private: Boolean = false): StoredFile {
        val store = server.store
        val file = store.nextId(store.files.values.map { it.id }).let { StoredFile(it, "$it-$name", name, bytes, 2, private) }
        store.files[file.name] = file
        val message = Message(store.nextId(store.messages.keys), 1, 2, "", System.currentTimeMillis(), attachments = listOf(file))
        store.messages[message.id] = message
        posted += message.id
        return file
    }

    private fun openGeneral() {
        signIn()
        rule.runOnUiThread { model.openChannel(1) }
        awaitText("Welcome to the Inori Lounge!")
    }

    /** Answers the system save picker with [target]. */
    private fun pick(target: File) {
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
    }

    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun imagesComeThroughTheAccountsCacheAndAStaleCopyIsRevalidated() {
        val file = post("logo.png", png)
        openGeneral()
        val url = "$ORIGIN/public/${file.name}"
        val cache = AppCache.get(rule.activity)
        val key = AppCache.key(model.ownId.toString(), url)
        await { cache.read(key) != null }
        val first = cache.read(key)!!
        assertTrue(first.etag != null)
        // The server's copy changes; a stale cached copy is served and revalidated in the background.
        val changed = png + byteArrayOf(0)
        server.store.files[file.name] = StoredFile(file.id, file.name, file.originalName, changed, 2, false)
        cache.write(key, first.copy(checked = 0L), cache.epoch())
        val loader = Coil.imageLoader(rule.activity)
        val options = Options(rule.activity, headers = okhttp3.Headers.headersOf("Authorization", "Bearer ${model.rpc.token}"))
        runBlocking { CachedImageFactory(rule.activity).create(InoriImage(url, model.ownId), options, loader).fetch() }
        await { cache.read(key)?.bytes?.contentEquals(changed) == true }
    }

    @Test
    fun linkArtworkIsNotFetchedFromThisMachine() {
        val loader = Coil.imageLoader(rule.activity)
        val failure = runCatching { runBlocking { LinkArtworkFetcher().create(LinkArtwork("$ORIGIN/public/x.png"), Options(rule.activity), loader).fetch() } }
        assertTrue(failure.exceptionOrNull() is IOException)
    }

}
