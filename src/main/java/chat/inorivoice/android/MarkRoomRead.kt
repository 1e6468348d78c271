/*
 * Marks a room's channel read by calling markChannelRead with true.
 */
package chat.inorivoice.android

private suspend fun markRoomRead(
    model: InoriModel,
    room: Int,
) {
    model.markChannelRead(room, true)
}
