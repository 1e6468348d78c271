/*
 * Private bundle of a CommunityEventsState with three Long values, compared structurally.
 */
package chat.inorivoice.android

internal data class LinkedEventSurface(
    val state: CommunityEventsState,
    val account: Long,
    val navigation: Long,
    val access: Long,
)
