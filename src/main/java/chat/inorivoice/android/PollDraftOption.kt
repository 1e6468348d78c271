/*
 * Draft poll option carrying an id with optional text and emoji.
 */
package chat.inorivoice.android

data class PollDraftOption(
    val id: Int,
    val text: String = "",
    val emoji: String = "",
)
