/*
 * Selects what a touch on the remote view sends as input.
 */
package chat.inorivoice.android

enum class RemoteTouchMode { CLICK, RIGHT_CLICK, SCROLL }
