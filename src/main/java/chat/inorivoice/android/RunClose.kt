/*
 * Invokes the given suspending close action directly and returns its result.
 */
package chat.inorivoice.android

internal suspend fun runClose(close: suspend () -> Unit) = close()
