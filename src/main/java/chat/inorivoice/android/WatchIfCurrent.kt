/*
 * Serializes stopAdvancedIfPlayer under the ticket, skipping it when lifecycle.current rejects
 * that ticket.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal suspend fun VoiceEngine.watchIfCurrent(
    ticket: Long,
    player: Ref.ObjectRef<AgoraScreenMedia.Viewer>,
) {
    if (lifecycle.current(ticket))
        serialized(ticket) { stopAdvancedIfPlayer(player) }
}
