/*
 * Joins another user's advanced screen share as a viewer. run checks the request against the
 * engine's current channel and share list, does a main-thread step, then calls watch. watch
 * fetches and checks the session, builds a video source and track, starts the viewer, waits until
 * it is ready, attaches the track on Main and schedules renewal. On any failure the watch is
 * aborted and the error rethrown, and the finish step runs on Main in every case.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class AdvancedWatch(
    private val requested: AdvancedScreen,
    private val engine: VoiceEngine
) {
    suspend fun run() {
        // The share must be in the current channel, published by another user and still listed;
        // otherwise check throws IllegalStateException carrying the screenShareText message.
        check(
            requested.channelId == engine.current &&
                requested.publisherId != engine.ownUserId() &&
                engine.advancedScreens.any {
                    it.id == requested.id
                }
        ) {
            screenShareText(
                engine.app,
                "此高级共享已结束。",
                "This advanced share has ended."
            )
        }
        withContext(Dispatchers.Main) { engine.startWatchLoading() }
        try {
            watch()
        } catch (error: Throwable) {
            // NonCancellable lets the abort complete even when the error is itself a cancellation.
            withContext(NonCancellable) { engine.stopWatchAdvanced() }
            // Only a timeout is reported to the user, and only while lifecycle still treats the
            // active ticket as current.
            if (
                error is TimeoutCancellationException &&
                engine.lifecycle.current(
                    engine.activeTicket
                )
            ) {
                engine.error(
                    screenShareText(
                        engine.app,
                        "连接高级共享超时，请重试。",
                        "Connecting to the advanced share timed out. Try again."
                    )
                )
            }
            throw error
        } finally {
            withContext(NonCancellable + Dispatchers.Main) { engine.stopWatchLoading() }
        }
    }

    private suspend fun watch() {
        engine.stopWatchInternal()
        // The ticket is captured before any suspension, so the restart callback, the later check
        // and renewal all refer to this attempt.
        val ticket = engine.activeTicket
        val response = withTimeout(5_000) { engine.watchAdvancedResponse(requested) }
        val session = AdvancedScreen.read(response.getJSONObject("session"))
        check(
            session.id == requested.id &&
                session.channelId == engine.current &&
                session.publisherId == requested.publisherId
        ) { "Check failed." }
        val credentials = AgoraScreenCredentials(
            response.getJSONObject("credentials")
        )
        val factory = checkNotNull(engine.factory)
        val source = factory.createVideoSource(false)
        engine.advancedSource = source
        val track = factory.createVideoTrack("inori-advanced-screen", source)
        engine.advancedTrack = track
        // The reference lets the restart callback refer to the viewer it is passed to.
        val player = Ref.ObjectRef<AgoraScreenMedia.Viewer>()
        player.element = engine.advancedMedia.viewer(
            credentials,
            session,
            source
        ) {
            engine.scope.launch { engine.watchIfCurrent(ticket, player) }
        }.also { engine.advancedViewer = it }
        player.element.start(engine.advancedVolume(session.publisherId))
        withTimeout(12_000) { engine.awaitAdvancedViewerReady(player, session) }
        // Checked again after the wait of up to 12 seconds, because the ticket may have changed
        // meanwhile.
        engine.lifecycle.check(ticket)
        withContext(Dispatchers.Main) { engine.applyAdvancedWatch(session, player, track) }
        engine.advancedReceiveRenewal = engine.renewAdvancedScreen(
            ticket,
            session,
            "viewer",
            credentials,
            player.element
        ) { engine.stopAdvancedIfPlayer(player) }
    }
}
