/*
 * Test support: the chat server stand-in, started once for the test JVM on a free port of this
 * machine with the app's origin pointed at it and reset to its seed before each test, and the steps most tests begin with: MainActivity
 * started as the launcher starts it, the model it made, and signing in through the sign-in screen; the system's side
 * of an allowed screen capture (its result, and the audio service registering playback capture); and the encoder's
 * input surface and the extractor that Robolectric's media shadows lack. ConsoleRun uses these too.
 */
package chat.inorivoice.android

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import chat.inorivoice.stub.Session
import chat.inorivoice.stub.StubServer
import chat.inorivoice.stub.json
import java.io.File
import java.lang.reflect.Proxy
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

object TestServer {
    /** Started before the app reads its origin, so ORIGIN names this server (https://127.0.0.1:port); the device trusts its certificate, as it would a public one. */
    val server: StubServer by lazy {
        val store = requireNotNull(javaClass.getResource("/relay-tls.p12")).path
        mapOf("javax.net.ssl.trustStore" to store, "javax.net.ssl.trustStorePassword" to "inori-relay", "javax.net.ssl.trustStoreType" to "PKCS12").forEach(System::setProperty)
        StubServer().start().also { System.setProperty("inori.origin", it.url) }
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init { TestServer.server.reset() }

    /** The v2 rule: a composition coroutine resumed by a server answer runs on the main thread, as in the app (v1 ran it on OkHttp's thread). */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val server get() = TestServer.server
    val model: InoriModel get() = (rule.activity.application as InoriApp).model!!

    /**
     * Waits (up to 30 s) until [condition] holds, letting the app's work (the main queue) and the server's answers run, and
     * applying the state they changed, as Compose's snapshot manager does on a device (its job on the main queue is lost
     * with the JVM's first test). A condition that reads the stand-in's store while the server changes it is tried again.
     */
    fun await(condition: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications(); try { condition() } catch (_: ConcurrentModificationException) { false } }

    fun awaitText(text: String, substring: Boolean = false) =
        await { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the node showing [text] once it is shown and enabled (the server's answer may still be on its way, or a redraw may replace it). */
    fun tap(text: String) = await { untilShown { rule.onNode(hasText(text) and isEnabled()).performScrollToIfScrollable().performClick() } }

    fun type(label: String, value: String) = await { untilShown { rule.onNodeWithText(label).performScrollToIfScrollable().performTextInput(value) } }

    /** Runs [action] and tells whether it ran; a node not (or no longer) shown is tried again, as no input reached the app. */
    private fun untilShown(action: () -> Unit) = try { action(); true } catch (e: AssertionError) { if ("could not find any node" in e.message.orEmpty()) false else throw e }

    private fun SemanticsNodeInteraction.performScrollToIfScrollable() = apply { runCatching { performScrollTo() } }

    /** A client of the stand-in signed in as [userId], through its own session handling: each call sends one mutation and gives back the reply. */
    fun client(userId: Int): (String, JSONObject) -> JSONObject {
        var reply = JSONObject()
        val socket = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebSocket::class.java)) { _, method, args ->
            if (method.name == "send") reply = JSONObject(args[0] as String)
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        } as WebSocket
        val session = Session(server).apply { onMessage(socket, json("method" to "authentication", "params" to json("token" to server.store.login(userId))).toString()) }
        return { path, input -> session.onMessage(socket, json("id" to 1, "method" to "mutation", "params" to json("path" to path, "input" to input)).toString()); reply }
    }

    /** Long-presses [node] and drags it onto the lower half of [to], the row below it, where a drop lands after that row. */
    fun drag(node: SemanticsNodeInteraction, to: SemanticsNodeInteraction) {
        val down = (to.fetchSemanticsNode().boundsInRoot.center.y - node.fetchSemanticsNode().boundsInRoot.center.y) * 1.25f
        node.performTouchInput {
            down(center)
            move(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(10) { moveBy(Offset(0f, down / 10)) }
            up()
        }
    }

    /** Signs in on the sign-in screen and waits for the signed-in home. */
    fun signIn(user: String = "alice", password: String = "$user-pass") {
        type("Username", user)
        type("Password", password)
        tap("Log in")
        await { model.loggedIn }
    }
}

/** The screen-capture prompt's result when the user allows it: the system's projection token, which may capture audio. */
fun allowedCaptureResult(): Intent {
    val binder = Binder()
    val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
        when (method.name) {
            "asBinder" -> binder
            "canProjectAudio", "canProjectVideo", "isValid" -> true
            "hashCode", "getTaskId", "applyVirtualDisplayFlags" -> 0
            else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        }
    } as IMediaProjection
    binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
    return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)
}

/** Android's audio service for an app holding an audio-capable projection: it registers the playback-capture policy (Robolectric's doesn't). */
@Implements(AudioManager::class)
class PlaybackCaptureAudioManager : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("playback-capture")
            return AudioManager.SUCCESS
        }
    }
}

/**
 * Android's encoder input surface (Robolectric's codec has none): each picture posted to the surface becomes an input
 * buffer stamped with its time, and signalEndOfInputStream queues the end of the stream.
 */
@Implements(MediaCodec::class)
class InputSurfaceCodec : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec
    private var pictures: HandlerThread? = null

    @Implementation
    protected fun createInputSurface(): Surface {
        val thread = HandlerThread("InputSurface").apply { start() }.also { pictures = it }
        val texture = SurfaceTexture(0)
        texture.setOnFrameAvailableListener({ queue(ByteArray(64) { it.toByte() }, 0) }, Handler(thread.looper))
        return Surface(texture)
    }

    @Implementation
    protected fun signalEndOfInputStream() {
        pictures?.quitSafely()
        queue(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    private fun queue(picture: ByteArray, flags: Int) {
        val index = codec.dequeueInputBuffer(100_000)
        if (index < 0) return
        codec.getInputBuffer(index)!!.put(picture)
        codec.queueInputBuffer(index, 0, picture.size, System.nanoTime() / 1_000, flags)
    }
}

/** Android's extractor on a file that Robolectric's muxer wrote (its samples one after another): one video track. */
@Implements(MediaExtractor::class)
class MuxedFileExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
        addTrack(DataSource.toDataSource(path), format, File(path).readBytes())
        super.setDataSource(path)
    }
}
