/*
 * Pixel width and height of a screen or a scaled frame.
 */
package chat.inorivoice.android

data class ScreenShareDimensions(val width: Int, val height: Int)
