/*
 * Stops the advanced watch only if this exact viewer is still current.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal suspend fun VoiceEngine.stopAdvancedIfPlayer(player: Ref.ObjectRef<AgoraScreenMedia.Viewer>) {
    if (advancedViewer === player.element!!) stopWatchInternal()
}
