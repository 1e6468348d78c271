/*
 * Captures the session generation, navigation and request values, the token and the channel. When
 * invoked, it passes them with the caller's stillCurrent check to openLinkedMessageCurrent, which
 * decides whether the linked-message request still holds.
 */
package chat.inorivoice.android

private class OpenLinkedMessageRefreshed(
    private val model: InoriModel,
    private val sessionGeneration: Long,
    private val navigation: Long,
    private val request: Long,
    private val token: String,
    private val channelId: Int,
    private val stillCurrent: () -> Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean = model.openLinkedMessageCurrent(
        sessionGeneration, navigation, request, token, channelId, stillCurrent
    )
}
