/*
 * The voice jobs, each from MainActivity against the chat server stand-in: joining and switching
 * voice channels, leaving, mute and deafen, push to talk, member volumes, audio output, the camera,
 * private calls, voice links, interface sounds and the call dock. Bob's side of a call or a channel
 * runs through the stand-in's own session handling, as his client would.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Camera
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTouchInput
import chat.inorivoice.stub.Channel
import chat.inorivoice.stub.Override
import chat.inorivoice.stub.PrivateCall
import chat.inorivoice.stub.json
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCamera

class VoiceTest : AppTest() {
    /**
     * A getter, so each use reads server.store as it is at that moment.
     */
    private val store get() = server.store
    private fun voiceOf(userId: Int) = synchronized(server.lock) { store.voice.firstOrNull { it.userId == userId } }
    @Suppress("UNCHECKED_CAST")
    private fun calls() = store.area("calls") { linkedMapOf<String, PrivateCall>() }

    /** Sends one request as Bob's client would and returns the stand-in's reply. */
    private fun bob(path: String, input: JSONObject = JSONObject()) = client(2)(path, input)

    /**
     * Grants on the application shadow, so permission checks made through the app report these as
     * granted.
     */
    private fun grant(vararg permissions: String) = shadowOf(rule.activity.application).grantPermissions(*permissions)

    private fun joinLounge(user: String = "alice") {
        grant(Manifest.permission.RECORD_AUDIO)
        signIn(user)
        tap("Lounge")
        tap("Join")
        // All three must hold: the model's chosen channel, the voice connection's channel and the
        // shown page.
        await { model.voiceChannel == 5 && model.voice.connectedChannel == 5 && model.page == "voice" }
    }

    /**
     * Own tile tag is built from model.ownId; the assertion fails unless its state description
     * equals state exactly, for example "Muted".
     */
    private fun ownTile(state: String) = rule.onNodeWithTag("voice-member-${model.ownId}")
        .assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, state))

    @After
    fun leaveTheStore() = synchronized(server.lock) {
        // User 1 is Alice; her record is removed rather than edited.
        store.voice.removeIf { it.userId == 1 }
        // Calls are only marked ended, so tests reading calls() afterwards still find them.
        calls().values.forEach { it.state = "ended" }
    }

    @Test
    fun joinsStartingMutedAndSwitchesChannels() {
        // A second voice channel gives the test somewhere to switch to; the finally block removes
        // it.
        val quiet = synchronized(server.lock) { store.nextChannelId().also { store.channels[it] = Channel(it, 1, 2, "Quiet Room", "VOICE", "", 9) } }
        try {
            grant(Manifest.permission.RECORD_AUDIO)
            signIn()
            tap("Lounge")
            // Before Alice joins, the preview already counts one member.
            awaitText("Members · 1")
            rule.onNodeWithContentDescription("Start muted").performClick()
            tap("Join")
            await { model.voiceChannel == 5 && model.page == "voice" }
            awaitText("Tokyo", substring = true)
            // Bob's tile (user 2) must appear once the room loads.
            await { rule.onAllNodesWithTag("voice-member-2").fetchSemanticsNodes().isNotEmpty() }
            // Tapping "Start muted" before Join must reach the store as a muted record.
            assertTrue(voiceOf(1)!!.muted)
            rule.onNodeWithContentDescription("Back").performClick()
            tap("Quiet Room")
            tap("Join")
            // Switching needs both the model and the store to name the new channel.
            await { model.voiceChannel == quiet && voiceOf(1)?.channelId == quiet }
        } finally {
            synchronized(server.lock) { store.channels.remove(quiet) }
        }
    }

    @Test
    fun disconnectLeavesVoice() {
        joinLounge()
        rule.onNodeWithContentDescription("Disconnect").performClick()
        await { model.voiceChannel == 0 && model.page == "channels" }
        // Disconnecting removes Alice's record, not just marks it.
        assertEquals(null, voiceOf(1))
    }

    @Test
    fun aCallStartHandledAfterTheCallEndedStillEntersTheForeground() {
        joinLounge()
        val app = shadowOf(rule.activity.application)
        // The last start intent sent to VoiceService is kept for replay after the call ends.
        val start = app.allStartedServices.last { it.component?.className == VoiceService::class.java.name }
        rule.onNodeWithContentDescription("Disconnect").performClick()
        await { app.nextStoppedService?.component?.className == VoiceService::class.java.name }
        // The saved intent is delivered to a new service after the stop, with flags 0 and start id
        // 1.
        val service = Robolectric.buildService(VoiceService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        // Even so, the service must have started in the foreground with the microphone type, then
        // stopped the foreground and itself.
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun muteAndDeafenReachTheChannel() {
        joinLounge()
        ownTile("Microphone on")
        rule.onNodeWithContentDescription("Mute").performClick()
        await { voiceOf(1)?.muted == true }
        ownTile("Muted")
        tap("More call controls")
        tap("Deafen")
        await { voiceOf(1)?.deafened == true }
        // The single "Unmute" tap must clear both mute and deafen in the store.
        rule.onNodeWithContentDescription("Unmute").performClick()
        await { voiceOf(1)?.let { !it.muted && !it.deafened } == true }
    }

    @Test
    fun pushToTalkOpensTheMicrophoneOnlyWhileHeld() {
        signIn()
        tap("Alice")
        awaitText("Edit profile & settings")
        tap("Edit profile & settings")
        awaitText("Settings")
        tap("Voice")
        awaitText("Push to talk")
        // Push to talk is switched on in settings before joining, so the join starts with the
        // microphone closed.
        tap("Push to talk")
        await { model.ptt.enabled }
        rule.onNodeWithContentDescription("Back").performClick()
        awaitText("Edit profile & settings")
        rule.onNodeWithContentDescription("Back").performClick()
        grant(Manifest.permission.RECORD_AUDIO)
        awaitText("Lounge")
        tap("Lounge")
        tap("Join")
        await { model.voice.connectedChannel == 5 && model.page == "voice" }
        ownTile("Muted")
        // Only a press is sent; the hold continues until the up() below.
        rule.onNodeWithContentDescription("Hold to talk").performTouchInput { down(center) }
        await { !model.effectiveMicMuted }
        ownTile("Microphone on")
        // While held, the button's description changes, so the release is sent to the node under
        // its new label.
        rule.onNodeWithContentDescription("Talking · release to mute").performTouchInput { up() }
        // The microphone stays open for pushToTalkReleaseDelayMs after release; the main looper is
        // advanced past that by an extra 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(model.pushToTalkReleaseDelayMs + 100L))
        await { model.effectiveMicMuted }
    }

    @Test
    fun memberIsMutedLocallyForThisAccount() {
        joinLounge()
        tap("More call controls")
        tap("Member volumes")
        awaitText("Voice volume · 100%")
        tap("Mute this member locally")
        // The local mute is kept per member, here user 2.
        await { model.localAudio.get(2).muted }
        rule.onNodeWithContentDescription("Back").performClick()
        // The setting must outlast leaving the volumes screen.
        assertTrue(model.localAudio.get(2).muted)
    }

    @Test
    fun audioOutputMovesToTheSpeaker() {
        val audio = rule.activity.getSystemService(AudioManager::class.java)!!
        // A speaker and an earpiece are offered as communication devices, so the output picker has
        // choices.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        joinLounge()
        rule.onNodeWithContentDescription("Choose audio output").performClick()
        // Until a choice is made, the picker reports the system default.
        awaitText("Current: System default device")
        tap("Speaker")
        await { model.voice.audioRouting.selected == VoiceOutput.Speaker }
        // The choice must also set the AudioManager's communication device, not only the model.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
    }

    @Test
    fun cameraAsksForPermissionThenTurnsOnAndOff() {
        // A front-facing camera is registered so the app finds one.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        joinLounge()
        rule.onNodeWithContentDescription("Turn camera on").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        // The permission request the activity last made is answered with a denial on the UI
        // thread.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        awaitText("Camera permission is required. Try again or cancel.")
        // After the denial text appears, model.error must end up empty.
        await { model.error.isEmpty() }
        grant(Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("Turn camera on").performClick()
        // Turning the camera on needs both the store record and the model.
        await { voiceOf(1)?.camera == true && model.voice.cameraOn }
        rule.onNodeWithContentDescription("Turn camera off").performClick()
        await { voiceOf(1)?.camera == false && !model.voice.cameraOn }
    }

    @Test
    fun outgoingCallRingsUntilBobDeclines() {
        grant(Manifest.permission.RECORD_AUDIO)
        signIn()
        rule.onNodeWithContentDescription("Quick switch").performClick()
        type("Search servers, #channels, !voice, *servers or @direct messages", "@bob")
        rule.onNodeWithText("@bob").performImeAction()
        // Quick switch to "@bob" opens the direct chat, channel 100.
        await { model.page == "chat" && model.channel == 100 }
        rule.onNodeWithContentDescription("Voice call").performClick()
        awaitText("Calling…")
        // single fails unless exactly one ringing call has Alice as caller.
        val call = calls().values.single { it.state == "ringing" && it.callerId == 1 }
        bob("calls.end", json("callId" to call.id))
        await { model.privateCall == null }
        // call is the object held in the store, so the state Bob's end set is read here.
        assertEquals("ended", call.state)
    }

    @Test
    fun incomingCallIsAnsweredTimedAndHungUp() {
        grant(Manifest.permission.RECORD_AUDIO)
        // Bob calls once Alice is online, that is once her calls.onChange stream has reached the server.
        val subscribe = server.routes["calls.onChange"]!!.subscribe!!
        var online = false
        // The wrapper still subscribes as before and only notes when user 1's stream arrives.
        server.routes.subscription("calls.onChange") { call -> subscribe(call).also { online = online || call.userId == 1 } }
        try {
            signIn()
            await { synchronized(server.lock) { online } }
        } finally {
            // The original handler is restored whether or not sign-in succeeded.
            server.routes.subscription("calls.onChange", subscribe)
        }
        // The call id comes from the reply's result.data.id.
        val id = bob("calls.start", json("channelId" to 100)).getJSONObject("result").getJSONObject("data").getString("id")
        awaitText("Incoming voice call")
        tap("Answer")
        await { model.voiceChannel == 100 && voiceOf(1)?.channelId == 100 }
        // "00:0" matches the call timer during its first seconds.
        awaitText("00:0", substring = true)
        tap("Hang up")
        await { model.privateCall == null && model.voiceChannel == 0 }
        assertEquals("ended", calls()[id]!!.state)
    }

    @Test
    fun voiceLinkPreviewsAndJoinsTheChannel() {
        grant(Manifest.permission.RECORD_AUDIO)
        signIn()
        // A voice link to channel 5 is fed to the app as if opened from outside.
        rule.runOnUiThread { consumeNavigationIntent(model, Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}/?voice=5"))) }
        awaitText("Voice channel link")
        awaitText("Previewing keeps your current chat and does not join voice.")
        tap("Join voice")
        await { model.voiceChannel == 5 && voiceOf(1)?.channelId == 5 }
    }

    @Test
    fun voiceInviteLinkJoinsItsChannelOnceAccepted() {
        // Alice (client 1) creates an invite in community 1 that targets voice channel 5.
        val code = client(1)("invites.add", json("communityId" to 1, "targetChannelId" to 5)).getJSONObject("result").getJSONObject("data").getString("code")
        grant(Manifest.permission.RECORD_AUDIO)
        // Carol is user 3, as voiceOf(3) below shows.
        signIn("carol")
        rule.runOnUiThread { consumeNavigationIntent(model, Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}/?invite=$code"))) }
        tap("Accept invitation")
        awaitText("Invitation accepted.")
        tap("Join voice")
        await { model.voiceChannel == 5 && voiceOf(3)?.channelId == 5 }
        // The joined server's members are known by name: Bob, in the channel, is not "#2".
        await { rule.onAllNodesWithTag("voice-member-2").fetchSemanticsNodes().isNotEmpty() }
        awaitText("Bob")
    }

    @Test
    fun othersJoiningAndLeavingPlayTheirTones() {
        joinLounge()
        // The private "sounds" field is read by reflection to reach the SoundPool that plays
        // interface tones.
        val field = InteractionAudio::class.java.getDeclaredField("sounds").apply { isAccessible = true }
        val pool = shadowOf(field.get(model.interactionAudio) as SoundPool)
        // Both tones are reported loaded through the pool's shadow before Bob acts.
        pool.notifyResourceLoaded(R.raw.remote_leave, true)
        pool.notifyResourceLoaded(R.raw.remote_join, true)
        // Bob starts in the Lounge, so he leaves first and then rejoins.
        bob("voice.leave")
        await { pool.wasResourcePlayed(R.raw.remote_leave) }
        bob("voice.join", json("channelId" to 5))
        await { pool.wasResourcePlayed(R.raw.remote_join) }
    }

    @Test
    fun dockShowsMoreControlsAndHidesThemAgain() {
        joinLounge()
        // The options panel is absent until requested.
        rule.onAllNodesWithTag("voice-room-options").assertCountEquals(0)
        tap("More call controls")
        rule.onNodeWithTag("voice-room-options").assertExists()
        awaitText("Member volumes")
        tap("Hide call controls")
        await { rule.onAllNodesWithTag("voice-room-options").fetchSemanticsNodes().isEmpty() }
    }

    /** Runs [body] while @everyone is denied [permission] in the Lounge. */
    private fun denyInLounge(permission: String, body: () -> Unit) {
        val lounge = store.channel(5)
        // Role 2 gets an override allowing nothing and denying only the given permission; the
        // finally block removes every override of role 2.
        synchronized(server.lock) { lounge.overrides += Override(2, emptySet(), setOf(permission)) }
        try { body() } finally { synchronized(server.lock) { lounge.overrides.removeIf { it.roleId == 2 } } }
    }

    @Test
    fun memberWithoutJoinPermissionCannotJoin() = denyInLounge("JOIN_VOICE_CHANNELS") {
        grant(Manifest.permission.RECORD_AUDIO)
        signIn("bob")
        tap("Lounge")
        awaitText("Members · 1")
        // With join denied, the Join button must be disabled rather than hidden.
        rule.onNodeWithText("Join").assertIsNotEnabled()
    }

    @Test
    fun cameraIsRefusedWithoutWebcamPermission() = denyInLounge("WEBCAM") {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        grant(Manifest.permission.CAMERA)
        joinLounge("bob")
        rule.onNodeWithContentDescription("Turn camera on").performClick()
        // The refusal must set an error and leave the camera not busy.
        await { model.error != null && !model.voice.cameraBusy }
        // Neither the store nor the model may show the camera on.
        assertEquals(false, voiceOf(2)?.camera)
        assertEquals(false, model.voice.cameraOn)
    }
}
