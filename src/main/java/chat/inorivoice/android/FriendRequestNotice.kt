/*
 * After a friend request, refreshes social data while the surface is current; on failure it shows
 * a message asking for a manual refresh.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException

internal suspend fun notifyFriendRequestSent(
    surface: MessageCollectionSurface,
    model: InoriModel,
) {
    try {
        if (surface.current()) model.refreshSocial()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (surface.current()) model.error = model.t(
            "好友请求已发送，请刷新好友列表。",
            "Friend request sent. Refresh your friends list.",
        )
    }
}
