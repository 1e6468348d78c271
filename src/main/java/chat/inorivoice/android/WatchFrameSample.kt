/*
 * Holds a frame's width and height in pixels plus its frame rate.
 */
package chat.inorivoice.android

data class WatchFrameSample(
    val width: Int,
    val height: Int,
    val fps: Int,
)
