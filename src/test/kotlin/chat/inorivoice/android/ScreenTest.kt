/*
 * The screen area's jobs, each from MainActivity against the chat server stand-in as alice in the
 * voice channel "Lounge" (id 5): sharing the screen or the device audio (the system capture prompt answered and its
 * foreground service run as Android would), advanced sharing with renewals and its status panel,
 * watching Bob's screen (fullscreen, viewers, picture in picture showing it), remote control granted and driven
 * over the TLS relay, recording the call, the shared screen or Bob's watched one and saving it where chosen, channel
 * tools through the page bridge, advanced screens listed and watched (Bob's from his device), screen audio on its own
 * transport, and the remote control request rules. Bob's side runs through the stand-in's own
 * session handling.
 */
package chat.inorivoice.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import chat.inorivoice.stub.ActivityList
import chat.inorivoice.stub.AdvancedSession
import chat.inorivoice.stub.ControlGrant
import chat.inorivoice.stub.VoiceMedia
import chat.inorivoice.stub.VoiceState
import chat.inorivoice.stub.agoraChannel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * Each test drives the activity through the tap and await helpers, then checks model.voice against
 * the server store's areas. A test passes only when the app's state and the server's record agree.
 */
class ScreenTest : AppTest() {
    private fun joinLounge() {
        // Granting RECORD_AUDIO on the shadow application before sign-in means the join runs with
        // the permission already held.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        tap("Lounge")
        tap("Join")
        // Callers start only once the join has reached the model as channel 5.
        await { model.voiceChannel == 5 }
    }

    /** Sends one RPC call the way the app does and gives back its reply or failure. */
    private fun call(path: String, input: JSONObject): Result<Any?> {
        // Null means the call has not finished yet. await polls for that, so the helper blocks
        // until the coroutine ends.
        var result: Result<Any?>? = null
        // runCatching turns a thrown failure into a failed Result. The await below therefore ends
        // on errors as well as replies.
        model.scope.launch { result = runCatching { model.rpc.mutate(path, input) } }
        await { result != null }
        return result!!
    }

    /**
     * Gives the RpcFailure's code, or null when the call succeeded or failed with another
     * exception type. The tests compare it with "FORBIDDEN".
     */
    private fun code(result: Result<Any?>) = (result.exceptionOrNull() as? RpcFailure)?.code

    /** Every view in the app's windows. */
    private fun views(): List<View> {
        // Depth first, each view before its children. A root with two leaf children gives three
        // entries, the root first.
        fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
        // WindowManagerGlobal is a hidden framework class, reached by reflection. Its mViews field
        // holds the root view of each window the process added.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        // toList takes a copy first, so the walk runs over a fixed list of roots.
        return ReflectionHelpers.getField<List<View>>(global, "mViews").toList().flatMap(::all)
    }

    private fun webView(): WebView {
        var found: WebView? = null
        // The WebView may be attached only after the tool starts loading, so the whole window walk
        // repeats inside await until one turns up. The first found is returned.
        await { found = views().filterIsInstance<WebView>().firstOrNull(); found != null }
        return found!!
    }

    /** Taps the icon button labelled [description] once it is shown. */
    private fun tapIcon(description: String) {
        // fetchSemanticsNodes does not fail when nothing matches, so it is safe to poll. The click
        // after it needs exactly one node with that description.
        await { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performClick()
    }

    /**
     * A getter, read afresh on each use, so every await sees the store's current producers,
     * consumers and transports.
     */
    private val media get() = server.store.area("voice") { VoiceMedia() }

    /** Allows the system capture prompt and, as Android does, runs the foreground service the capture asks for. */
    private fun allowCapturePrompt(result: Intent = Intent()) {
        val shadow = shadowOf(rule.activity)
        var prompt: Intent? = null
        // peekNextStartedActivityForResult looks at the started activity without consuming it. The
        // intent is kept so the result can be answered to that very request.
        await { prompt = shadow.peekNextStartedActivityForResult()?.intent; prompt != null }
        // The capture result is RESULT_OK with the given intent. That is an empty Intent by
        // default; the device-audio test passes allowedCaptureResult() instead.
        shadow.receiveResult(prompt, Activity.RESULT_OK, result)
        var service: Intent? = null
        // nextStartedService hands back queued service intents one by one, so any other service
        // started earlier is passed over. Only the ScreenShareService intent ends the wait.
        await { service = shadowOf(rule.activity.application).nextStartedService?.takeIf { it.component?.className == ScreenShareService::class.java.name }; service != null }
        // Robolectric does not run a started service by itself. The test builds it from the app's
        // own intent and calls create, then startCommand with flags 0 and start id 1.
        Robolectric.buildService(ScreenShareService::class.java, service).create().startCommand(0, 1)
    }

    /** Joins Lounge and shares the screen with the dialog's defaults, the capture allowed. */
    private fun shareTheScreen() {
        joinLounge()
        tapIcon("Share screen or audio")
        tap("Start")
        allowCapturePrompt()
    }

    @Test
    fun sharesTheScreenFromTheVoicePageAndStopsIt() {
        shareTheScreen()
        // Both sides must agree: the model flag and a "screen" producer of user 1 in the store.
        // Stopping is checked the same way, so client and server must both drop it.
        await { model.voice.screenSharing && media.producers.values.any { it.userId == 1 && it.kind == "screen" } }
        tapIcon("Stop sharing")
        await { !model.voice.screenSharing && media.producers.values.none { it.userId == 1 && it.kind == "screen" } }
    }

    @Test
    @Config(shadows = [PlaybackCaptureAudioManager::class])
    fun sharesDeviceAudioOnItsOwnTransportAndStopsIt() {
        joinLounge()
        tapIcon("Share screen or audio")
        tap("Device audio only")
        tap("Start")
        allowCapturePrompt(allowedCaptureResult())
        // Device audio shows up as a "screen_audio" producer, not a "screen" one.
        await { model.voice.sharingDeviceAudio && media.producers.values.any { it.userId == 1 && it.kind == "screen_audio" } }
        tapIcon("Stop sharing")
        // On stop the check is on transports flagged screenAudio rather than on producers. The
        // separate transport has to be closed too.
        await { !model.voice.sharingDeviceAudio && media.transports.values.none { it.userId == 1 && it.screenAudio } }
    }

    /** Bob's client, one session for all his requests. */
    private val bob by lazy { client(2) }

    private fun bobSharesHisScreen() {
        bob("voice.join", JSONObject().put("channelId", 5))
        // The transport id comes from the reply's result.data.id, and the produce call below names
        // it.
        val transport = bob("voice.createProducerTransport", JSONObject()).getJSONObject("result").getJSONObject("data").getString("id")
        // Bob's calls run in producer order: join, create a transport, connect it with DTLS
        // parameters, produce a "screen" track with empty RTP parameters, then announce
        // sharingScreen in his voice state.
        bob("voice.connectProducerTransport", JSONObject().put("dtlsParameters", JSONObject("""{"fingerprints":[{"algorithm":"sha-256","value":"x"}]}""")))
        bob("voice.produce", JSONObject().put("transportId", transport).put("kind", "screen").put("rtpParameters", JSONObject()))
        bob("voice.updateState", JSONObject().put("sharingScreen", true))
    }

    private fun watchBob() {
        joinLounge()
        // Bob shares only after alice has joined, so the Watch button appears in her open channel
        // view.
        bobSharesHisScreen()
        tap("Watch")
        // The title uses a typographic apostrophe, and awaitText must match it as written.
        awaitText("Bob’s screen")
        // A non-null video means the watched stream is attached to the model before callers check
        // consumers or viewers.
        await { model.voice.video != null }
    }

    @Test
    fun watchesAMembersScreenFullscreenWithItsViewers() {
        watchBob()
        // A single check covers three things: the consumer is alice's (user 1), its producer is
        // Bob's (user 2), and it is of kind "screen".
        assertTrue(media.consumers.values.any { it.userId == 1 && it.producer.userId == 2 && it.producer.kind == "screen" })
        // viewersAvailable is required too, so an unavailable viewer list is not read as alice
        // being absent.
        await { model.voice.viewersAvailable && 1 in model.voice.screenViewers }
        // The toggle is found by its test tag. Fullscreen counts as shown once the "Return to
        // channel" button exists.
        rule.onNodeWithTag("screen-fullscreen-toggle").performClick()
        await { rule.onAllNodes(hasContentDescription("Return to channel")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun watchedScreenShrinksToPictureInPicture() {
        // The shadow package manager is set to report picture-in-picture support before watching
        // starts.
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        watchBob()
        tapIcon("Picture in picture")
        await { rule.activity.isInPictureInPictureMode }
        // As Android does: it tells the activity of the mode, then gives the picture's view a surface, on which Bob's frames are drawn.
        val config = rule.activity.resources.configuration
        rule.activity.onPictureInPictureModeChanged(true, config)
        // single() fails if the texture view is missing or appears more than once.
        val picture = views().filterIsInstance<PictureVideoTexture>().single()
        var drawn = 0
        // The listener counts each frame posted to the surface, which is handed over at 640 by
        // 360. Bob's video must be drawn into it for drawn to rise.
        picture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0).apply { setOnFrameAvailableListener { drawn++ } }, 640, 360)
        await { drawn > 0 }
        rule.activity.onPictureInPictureModeChanged(false, config)
        // Once the activity is told the mode ended, no PictureVideoTexture may remain in any
        // window.
        assertTrue(views().none { it is PictureVideoTexture })
    }

    @Test
    @Config(shadows = [InputSurfaceCodec::class, MuxedFileExtractor::class])
    fun recordsAWatchedShareAndSavesItWhereChosen() {
        watchBob()
        tap("More call controls")
        tap("Record share")
        tap("Start recording")
        // The recording gets one second of wall time before it is stopped; the test clock does not
        // advance on its own here.
        Thread.sleep(1_000)
        tap("Stop recording")
        // The saved file only needs to hold some bytes. Its content is not checked.
        assertTrue(saveWhereChosen("video/mp4").isNotEmpty())
    }

    @Test
    @Config(shadows = [InputSurfaceCodec::class, MuxedFileExtractor::class])
    fun recordsTheSharedScreenAndSavesItWhereChosen() {
        shareTheScreen()
        tap("More call controls")
        // Sharing the screen leaves no separate "Start recording" step: "Record share" starts the
        // recording of the own share directly.
        tap("Record share")
        // One recording at a time: the call can't be recorded alongside.
        rule.onNodeWithText("Record voice").assertIsNotEnabled()
        Thread.sleep(1_000)
        tap("Stop recording")
        assertTrue(saveWhereChosen("video/mp4").isNotEmpty())
    }

    @Test
    fun recordsTheCallAndSavesItWhereChosen() {
        joinLounge()
        tap("More call controls")
        tap("Record voice")
        Thread.sleep(500)
        tap("Stop voice recording")
        // copyOf(4) takes the first four bytes, zero-padded if the file is shorter. A WAV file
        // begins with the RIFF tag, so this checks the header.
        assertEquals("RIFF", String(saveWhereChosen("audio/wav").copyOf(4)))
    }

    /** Answers the save picker that a finished recording opens (for a file of type [mime]) and gives back what was saved. */
    private fun saveWhereChosen(mime: String): ByteArray {
        val shadow = shadowOf(rule.activity)
        var picker: Intent? = null
        // Only an ACTION_CREATE_DOCUMENT intent counts as the save picker. Any other started
        // activity is not taken.
        await { picker = shadow.peekNextStartedActivityForResult()?.intent?.takeIf { it.action == Intent.ACTION_CREATE_DOCUMENT }; picker != null }
        assertEquals(mime, picker!!.type)
        val saved = java.io.ByteArrayOutputStream()
        val uri = Uri.parse("content://recordings/saved")
        // The shadow content resolver routes writes to that uri into the in-memory stream, so the
        // bytes the app saves can be read back.
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, saved)
        shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        // Waiting for the confirmation ensures writing has finished before the stream's bytes are
        // taken.
        awaitText("Recording saved.")
        return saved.toByteArray()
    }

    @Test
    fun publishesAnAdvancedShareKeepsItRenewedAndShowsItsStatus() {
        // credentialLifetimeMs is static on AdvancedSession, so it is shared by every test. It is
        // made short so a renewal comes within this test, and the finally sets it to 600_000 even
        // on failure.
        AdvancedSession.credentialLifetimeMs = 62_000
        try {
            joinLounge()
            // The advanced option is only tapped once the model reports that publishing is
            // allowed.
            await { model.voice.canPublishAdvancedScreen }
            tapIcon("Share screen or audio")
            tap("Advanced sharing")
            tap("Start")
            allowCapturePrompt()
            val sessions = server.store.area("advancedScreens") { linkedMapOf<String, AdvancedSession>() }
            // Three conditions on the same session: published by alice, confirmed, and renewed at
            // least once.
            await { sessions.values.any { it.publisherId == 1 && it.confirmed && it.renewals > 0 } }
            tap("Advanced share sending status")
            awaitText("Send frame rate:", substring = true)
            // The preference control is tapped by its current label, then "Prefer detail" is
            // picked. The model's publishing status must then carry DETAIL.
            tap("Sharing preference: Automatic")
            tap("Prefer detail")
            await { model.voice.advancedPublishingStatus?.preference == ScreenSharePreference.DETAIL }
            tapIcon("Stop sharing")
            // Stopping must remove the session from the store, not only from the app.
            await { sessions.isEmpty() }
        } finally {
            AdvancedSession.credentialLifetimeMs = 600_000
        }
    }

    @Test
    fun remoteControlIsGrantedAndDrivenOverTheRelay() {
        watchBob()
        tap("Remote take over")
        val grants = server.store.area("control") { linkedMapOf<String, ControlGrant>() }
        // Any grant from viewer 1 to host 2 means alice's take-over request reached the store.
        await { grants.values.any { it.viewerId == 1 && it.hostId == 2 } }
        // single() also asserts that exactly one grant exists.
        val grant = grants.values.single()
        // Bob grants through his own session, with the requestId read from the stored request.
        bob("control.grant", JSONObject().put("requestId", grant.request.getString("requestId")))
        awaitText("Esc")
        // The semantics OnClick action is invoked on the node directly, not through touch input.
        rule.onNodeWithText("Esc").performSemanticsAction(SemanticsActions.OnClick)
        // A non-null relay and a relayed message with path "control.input" show that the Esc key
        // travelled over the relay.
        await { grant.relay != null && grant.relayed.any { it.optString("path") == "control.input" } }
        rule.onNodeWithTag("remote-control-stop").performSemanticsAction(SemanticsActions.OnClick)
        // Stopping from alice's side must remove the grant from the store.
        await { grants.isEmpty() }
    }

    @Test
    fun channelActivitiesOpenFromTheVoicePageAndWriteThroughTheBridge() {
        joinLounge()
        tap("More call controls")
        tap("Channel tools")
        tap("Channel activities")
        awaitText("Loading channel tool…")
        val view = webView()
        val shadow = shadowOf(view)
        // The tool page is loaded with the app language as the lang parameter.
        assertEquals("https://inori-channel-tools.invalid/channel-activities/index.html?lang=en", shadow.lastLoadedUrl)
        // The bridge is the object registered under that JavaScript interface name. The test posts
        // messages to it the way the page would.
        val bridge = shadow.getJavascriptInterface("InoriChannelAndroid") as ChannelToolsBridge
        bridge.postMessage("""{"id":1,"method":"ready"}""")
        // The reply is passed to the page inside evaluated JavaScript as a quoted JSON string.
        // That is why the check looks for the escaped "type":"init" form.
        await { shadow.lastEvaluatedJavascript?.contains("\\\"type\\\":\\\"init\\\"") == true }
        // "initialized" counts only once the ready handler has finished, which may be just after "init" is sent.
        await { bridge.postMessage("""{"method":"initialized"}"""); view.visibility == View.VISIBLE }
        val input = """{"channelId":5,"game":"activities","operationId":"op-1","action":"add","text":"Warm-up round"}"""
        // The draft must be accepted by writeToolDraft before the page's write message, with id 2
        // and the same input, is sent.
        assertTrue(bridge.writeToolDraft(input))
        bridge.postMessage("""{"id":2,"method":"write","input":$input}""")
        // A lambda, so each poll reads channel 5's list from the store afresh.
        val list = { server.store.area("activities") { mutableMapOf<Int, ActivityList>() }[5] }
        await { list()?.items?.any { it.text == "Warm-up round" && it.userId == 1 } == true }
        // After the write, the page must be told to refresh.
        await { shadow.lastEvaluatedJavascript?.contains("refresh") == true }
    }

    @Test
    fun advancedScreenOfAMemberIsListedWatchedAndRenewed() {
        joinLounge()
        // The session is built already confirmed, so no confirm call is needed before alice can
        // see it.
        val session = AdvancedSession("bob-screen", 5, 2, 100_002).apply { confirmed = true }
        // Bob's voice state places him in channel 5, so his session counts as that of a member
        // present.
        server.store.voice += VoiceState(2, 5, false, false)
        server.store.area("advancedScreens") { linkedMapOf<String, AdvancedSession>() }[session.id] = session
        try {
            await { model.voice.advancedScreens.any { it.id == "bob-screen" && it.publisherId == 2 } }
            val input = JSONObject("""{"channelId":5,"sessionId":"bob-screen"}""")
            // JSONObject(input.toString()) copies input, so adding "role" leaves input unchanged
            // for the calls below. Renewing as viewer before watching is refused.
            assertEquals("FORBIDDEN", code(call("voice.renewAdvancedScreen", JSONObject(input.toString()).put("role", "viewer"))))
            // Watching returns credentials. The uid checked is the one the server issues to alice
            // for this session.
            val watched = jo(call("voice.watchAdvancedScreen", input).getOrThrow())
            assertEquals(200_001, watched.getJSONObject("credentials").getInt("uid"))
            assertTrue(session.viewers.contains(1))
            // Once alice is recorded as a viewer, the same renewal succeeds and returns
            // credentials.
            assertTrue(jo(call("voice.renewAdvancedScreen", JSONObject(input.toString()).put("role", "viewer")).getOrThrow()).has("credentials"))
            // Alice may watch Bob's session but not stop it.
            assertEquals("FORBIDDEN", code(call("voice.stopAdvancedScreen", input)))
            // Removing Bob's voice state must drop his screen from alice's list.
            server.store.voice.removeIf { it.userId == 2 }
            await { model.voice.advancedScreens.isEmpty() }
        } finally {
            // Runs again in finally, so a failure midway does not leave Bob in the channel for
            // later tests.
            server.store.voice.removeIf { it.userId == 2 }
        }
    }

    @Test
    fun advancedShareStartedOnBobsDeviceIsWatched() {
        joinLounge()
        bob("voice.join", JSONObject().put("channelId", 5))
        // The start reply's data carries both the credentials and the session, whose sessionId the
        // confirm call uses.
        val started = bob("voice.startAdvancedScreen", JSONObject().put("channelId", 5)).getJSONObject("result").getJSONObject("data")
        val credentials = started.getJSONObject("credentials")
        bob("voice.confirmAdvancedScreen", JSONObject().put("channelId", 5).put("sessionId", started.getJSONObject("session").getString("sessionId")))
        // Bob's device keeps telling Agora's network (the stand-in's route) of its connection, a broadcaster that pushed frames.
        val bobsConnection = JSONObject().put("uid", credentials.getInt("uid")).put("broadcaster", true).put("frames", 1).put("width", 1280).put("height", 720)
        // Run under server.lock because it writes to the store the server also uses. The channel
        // name is the credentials' channel with the "inori-stub/" prefix.
        val bobsDevice = { synchronized(server.lock) { agoraChannel(server.store, "inori-stub/" + credentials.getString("channel"), bobsConnection) } }
        // Both waits report Bob's connection on every poll before checking the UI or the model.
        await { bobsDevice(); rule.onAllNodes(hasText("Watch advanced")).fetchSemanticsNodes().isNotEmpty() }
        tap("Watch advanced")
        await { bobsDevice(); model.voice.watchedAdvancedScreen?.publisherId == 2 && model.voice.video != null }
    }
}
