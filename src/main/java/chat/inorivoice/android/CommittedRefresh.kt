/*
 * Carries a discussion id and two flags; preserveName defaults to false.
 */
package chat.inorivoice.android

internal data class CommittedRefresh(
    val id: Int,
    val created: Boolean,
    val preserveName: Boolean = false,
)
