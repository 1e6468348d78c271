/*
 * Stand-in for io.agora.rtc2.video.IVideoFrameObserver and VideoEncoderConfiguration of the Agora
 * RTC SDK (io.agora.rtc:full-sdk). Only the members the app calls, with the real names.
 */
package io.agora.rtc2.video

import io.agora.base.VideoFrame

interface IVideoFrameObserver {
    fun onCaptureVideoFrame(sourceType: Int, videoFrame: VideoFrame?): Boolean
    fun onPreEncodeVideoFrame(sourceType: Int, videoFrame: VideoFrame?): Boolean
    fun onMediaPlayerVideoFrame(videoFrame: VideoFrame?, mediaPlayerId: Int): Boolean
    fun onRenderVideoFrame(channelId: String?, uid: Int, videoFrame: VideoFrame?): Boolean
    fun getVideoFrameProcessMode(): Int
    fun getVideoFormatPreference(): Int
    fun getRotationApplied(): Boolean
    fun getMirrorApplied(): Boolean
    fun getObservedFramePosition(): Int
}

class VideoEncoderConfiguration {
    class VideoDimensions(@JvmField var width: Int, @JvmField var height: Int)
    enum class ORIENTATION_MODE { ORIENTATION_MODE_ADAPTIVE, ORIENTATION_MODE_FIXED_LANDSCAPE, ORIENTATION_MODE_FIXED_PORTRAIT }
    enum class DEGRADATION_PREFERENCE { MAINTAIN_AUTO, MAINTAIN_QUALITY, MAINTAIN_FRAMERATE, MAINTAIN_BALANCED, MAINTAIN_RESOLUTION }

    @JvmField var dimensions = VideoDimensions(960, 540)
    @JvmField var frameRate = 15
    /** Kbps. */
    @JvmField var bitrate = 0
    @JvmField var orientationMode = ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
    @JvmField var degradationPrefer = DEGRADATION_PREFERENCE.MAINTAIN_AUTO
}
