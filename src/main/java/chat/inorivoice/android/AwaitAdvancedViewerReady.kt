/*
 * Waits for the viewer to join, subscribes it using the selected publisher's advanced volume, then
 * awaits readiness.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal suspend fun VoiceEngine.awaitAdvancedViewerReady(
    player: Ref.ObjectRef<AgoraScreenMedia.Viewer>,
    selected: AdvancedScreen,
) {
    player.element!!.joined.await()
    player.element!!.subscribe { advancedVolume(selected.publisherId) }
    player.element!!.ready.await()
}
