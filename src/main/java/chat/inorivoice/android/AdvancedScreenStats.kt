/*
 * Holds one sample of screen-share stats; the capture frame rate is optional and defaults to null.
 */
package chat.inorivoice.android

data class AdvancedScreenStats(
  val frameRate: Int,
  val bitrateKbps: Int,
  val packetLossPercent: Int,
  val captureFrameRate: Int? = null,
)
