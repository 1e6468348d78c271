/*
 * Span and search term of a mention being typed in the composer.
 */
package chat.inorivoice.android

internal data class ComposerMentionQuery(val start: Int, val end: Int, val term: String, val channel: Boolean)
