/*
 * Builds an Agora encoder configuration for screen sharing from a quality level, the captured size
 * and a user preference.
 */
package chat.inorivoice.android

import io.agora.rtc2.video.VideoEncoderConfiguration

fun advancedEncoderConfiguration(
  quality: ScreenShareQuality,
  size: ScreenShareDimensions,
  preference: ScreenSharePreference,
) = VideoEncoderConfiguration().apply {
  // The encoded size comes from screenShareDimensions, given the raw size and the quality, not
  // from the raw size directly.
  val dimensions =
    screenShareDimensions(
      size.width,
      size.height,
      quality,
    )
  this.dimensions = VideoEncoderConfiguration.VideoDimensions(dimensions.width, dimensions.height)
  frameRate = quality.fps
  // Agora takes the bitrate in Kbps, and integer division drops any remainder, so 2_500_900
  // becomes 2500.
  bitrate = quality.bitrate / 1000
  orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
  // Each preference maps to one Agora degradation mode, and the exhaustive when forces a new enum
  // value to be mapped here.
  degradationPrefer =
    when (preference) {
      ScreenSharePreference.SDK_DEFAULT -> VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_AUTO
      ScreenSharePreference.MOTION -> VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE
      ScreenSharePreference.DETAIL -> VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_QUALITY
    }
}
