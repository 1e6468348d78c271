/*
 * The screen area's jobs that run without device media: channel tools from the voice page through
 * the page bridge, advanced screens listed and watched, screen audio on its own transport, and the
 * remote control request rules, each from MainActivity against the chat server stand-in as alice
 * in the voice channel "Lounge" (id 5).
 */
package chat.inorivoice.android

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import chat.inorivoice.stub.ActivityList
import chat.inorivoice.stub.AdvancedSession
import chat.inorivoice.stub.MediaProducer
import chat.inorivoice.stub.VoiceMedia
import chat.inorivoice.stub.VoiceState
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class ScreenTest : AppTest() {
    private fun joinLounge() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        tap("Lounge")
        tap("Join")
        await { model.voiceChannel == 5 }
    }

    /** Sends one RPC call the way the app does and gives back its reply or failure. */
    private fun call(path: String, input: JSONObject): Result<Any?> {
        var result: Result<Any?>? = null
        model.scope.launch { result = runCatching { model.rpc.mutate(path, input) } }
        await { result != null }
        return result!!
    }

    private fun code(result: Result<Any?>) = (result.exceptionOrNull() as? RpcFailure)?.code

    private fun webView(): WebView {
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        var found: WebView? = null
        await { found = ReflectionHelpers.getField<List<View>>(global, "mViews").toList().firstNotNullOfOrNull(::find); found != null }
        return found!!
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
        assertEquals("https://inori-channel-tools.invalid/channel-activities/index.html?lang=en", shadow.lastLoadedUrl)
        val bridge = shadow.getJavascriptInterface("InoriChannelAndroid") as ChannelToolsBridge
        bridge.postMessage("""{"id":1,"method":"ready"}""")
        await { shadow.lastEvaluatedJavascript?.contains("\\\"type\\\":\\\"init\\\"") == true }
        bridge.postMessage("""{"method":"initialized"}""")
        await { view.visibility == View.VISIBLE }
        val input = """{"channelId":5,"game":"activities","operationId":"op-1","action":"add","text":"Warm-up round"}"""
        assertTrue(bridge.writeToolDraft(input))
        bridge.postMessage("""{"id":2,"method":"write","input":$input}""")
        val list = { server.store.area("activities") { mutableMapOf<Int, ActivityList>() }[5] }
        await { list()?.items?.any { it.text == "Warm-up round" && it.userId == 1 } == true }
        await { shadow.lastEvaluatedJavascript?.contains("refresh") == true }
    }

    @Test
    fun channelToolWritesFollowTheServersRules() {
        joinLounge()
        val add = JSONObject("""{"channelId":5,"game":"activities","operationId":"same","action":"add","text":"Once"}""")
        call("activities.write", add).getOrThrow()
        call("activities.write", add).getOrThrow()
        assertEquals(1, server.store.area("activities") { mutableMapOf<Int, ActivityList>() }[5]!!.items.count { it.text == "Once" })
        assertEquals("BAD_REQUEST", code(call("tactics.write", JSONObject("""{"channelId":5,"map":"field","markers":[{"x":2,"y":0.5}]}"""))))
        val board = jo(call("tactics.write", JSONObject("""{"channelId":5,"map":"grid","markers":[{"x":0.2,"y":0.5}]}""")).getOrThrow())
        assertEquals("grid", board.s("map"))
        call("voice.leave", JSONObject()).getOrThrow()
        assertEquals("FORBIDDEN", code(call("tactics.signal", JSONObject("""{"channelId":5,"x":0.1,"y":0.1}"""))))
    }

    @Test
    fun advancedScreenOfAMemberIsListedWatchedAndRenewed() {
        joinLounge()
        val session = AdvancedSession("bob-screen", 5, 2, 100_002).apply { confirmed = true }
        server.store.voice += VoiceState(2, 5, false, false)
        server.store.area("advancedScreens") { linkedMapOf<String, AdvancedSession>() }[session.id] = session
        try {
            await { model.voice.advancedScreens.any { it.id == "bob-screen" && it.publisherId == 2 } }
            val input = JSONObject("""{"channelId":5,"sessionId":"bob-screen"}""")
            assertEquals("FORBIDDEN", code(call("voice.renewAdvancedScreen", JSONObject(input.toString()).put("role", "viewer"))))
            val watched = jo(call("voice.watchAdvancedScreen", input).getOrThrow())
            assertEquals(200_001, watched.getJSONObject("credentials").getInt("uid"))
            assertTrue(session.viewers.contains(1))
            assertTrue(jo(call("voice.renewAdvancedScreen", JSONObject(input.toString()).put("role", "viewer")).getOrThrow()).has("credentials"))
            assertEquals("FORBIDDEN", code(call("voice.stopAdvancedScreen", input)))
            server.store.voice.removeIf { it.userId == 2 }
            await { model.voice.advancedScreens.isEmpty() }
        } finally {
            server.store.voice.removeIf { it.userId == 2 }
        }
    }

    @Test
    fun screenAudioGoesOnItsOwnTransport() {
        joinLounge()
        val dtls = JSONObject("""{"role":"auto","fingerprints":[{"algorithm":"sha-256","value":"x"}]}""")
        val audio = jo(call("voice.createProducerTransport", JSONObject().put("screenAudio", true)).getOrThrow()).s("id")
        call("voice.connectProducerTransport", JSONObject().put("dtlsParameters", dtls).put("screenAudio", true)).getOrThrow()
        val produce = JSONObject().put("transportId", audio).put("kind", "screen_audio").put("rtpParameters", JSONObject()).put("screenAudio", true)
        val producer = call("voice.produce", produce).getOrThrow().toString()
        assertEquals("BAD_REQUEST", code(call("voice.produce", JSONObject(produce.toString()).put("kind", "screen"))))
        call("voice.closeScreenAudioTransport", JSONObject().put("transportId", audio)).getOrThrow()
        val media = server.store.area("voice") { VoiceMedia() }
        assertTrue(producer !in media.producers && audio !in media.transports)
    }

    @Test
    fun remoteControlIsRequestedOnlyForAnotherMembersWatchedScreen() {
        joinLounge()
        val media = server.store.area("voice") { VoiceMedia() }
        media.producers["bob-share"] = MediaProducer("bob-share", 2, 5, "screen", JSONObject())
        try {
            val request = JSONObject("""{"requestId":"r1","shareId":"bob-share","protocolVersion":2,"keySpace":"scancode1","offeredCaps":["mouse"],"requiredCaps":[],"clientNonce":"n"}""")
            assertEquals("NOT_FOUND", code(call("control.request", JSONObject(request.toString()).put("shareId", "nothing"))))
            call("control.request", request).getOrThrow()
            assertEquals("NOT_FOUND", code(call("control.relay", JSONObject("""{"requestId":"r1"}"""))))
            call("control.revoke", JSONObject("""{"requestId":"r1","reason":"viewer"}""")).getOrThrow()
            assertEquals("NOT_FOUND", code(call("control.revoke", JSONObject("""{"requestId":"r1"}"""))))
        } finally {
            media.producers.remove("bob-share")
        }
    }
}
