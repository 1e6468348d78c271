/*
 * Stores the selected screen, viewer stats and video track on the engine; a null viewer throws.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref
import org.webrtc.VideoTrack

internal fun VoiceEngine.applyAdvancedWatch(
    selected: AdvancedScreen,
    player: Ref.ObjectRef<AgoraScreenMedia.Viewer>,
    track: VideoTrack,
) {
    watchedAdvancedScreen = selected
    advancedWatchingStats = player.element!!.stats
    video = track
}
