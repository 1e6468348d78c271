/*
 * Builds the list of screen-share frame options (size, frame rate and bitrate) that this device
 * can encode. screenEncoderOptions collects the screen size, the highest refresh rate at the
 * current resolution, and the video capabilities of encoders that accept Surface input. It then
 * passes a bitrate lookup to supportedShareFrames, which walks a fixed ladder of formats at 30 and
 * 60 fps. Failed platform queries degrade instead of throwing.
 */
package chat.inorivoice.android

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Display

/**
 * Fallback option, 720x1280 at 30 fps. It is the only option when the screen size is unknown, and
 * it replaces a rejected 720/30 entry.
 */
internal val baselineShareFrame = ShareFrameOption(720, 1280, 30, ScreenShareQuality.BALANCED.bitrate)

/**
 * Short-edge and long-edge pairs in ascending order, so options come out in this order.
 */
private val shareFormats = listOf(720 to 1280, 1080 to 1920, 1440 to 2560, 2160 to 3840)

/**
 * Only the first entry is read here, as the minimum bitrate an option must reach.
 */
internal val shareBitrates = listOf(
    2_500_000, 4_000_000, 5_000_000, 6_000_000,
    8_000_000, 12_000_000, 16_000_000, 24_000_000,
)

fun screenEncoderOptions(context: Context, advanced: Boolean): List<ShareFrameOption> {
    val screen = screenShareDisplaySize(context) ?: return listOf(baselineShareFrame)
    val defaultDisplay = context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
    // Takes the highest refresh rate among modes that match the current physical resolution. A
    // null display, no matching mode or an exception gives 30.
    val refreshRate = runCatching {
        defaultDisplay?.let { display ->
            display.supportedModes
                .filter {
                    it.physicalWidth == display.mode.physicalWidth &&
                        it.physicalHeight == display.mode.physicalHeight
                }
                .maxOfOrNull { it.refreshRate }
        }
    }.getOrNull() ?: 30f
    // Advanced sharing considers only AVC, while normal sharing lets VP9, VP8 and AVC capabilities
    // compete.
    val types = if (advanced) listOf(MediaFormat.MIMETYPE_VIDEO_AVC)
        else listOf(MediaFormat.MIMETYPE_VIDEO_VP9, MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_VIDEO_AVC)
    val encoders = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList() }
        .getOrDefault(emptyList())
        .filter { it.isEncoder && (Build.VERSION.SDK_INT < 29 || it.isHardwareAccelerated) }
    val capabilities = encoders.flatMap { codec ->
        types.mapNotNull { type ->
            runCatching {
                // A type counts only if the encoder takes Surface input. A lookup that throws
                // skips that type.
                codec.supportedTypes.firstOrNull { it.equals(type, true) }
                    ?.let(codec::getCapabilitiesForType)
                    ?.takeIf { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in it.colorFormats }
                    ?.videoCapabilities
            }.getOrNull()
        }
    }
    return supportedShareFrames(screen, refreshRate) { dimensions, fps ->
        capabilities.mapNotNull { video ->
            runCatching {
                // Round the frame size up to the encoder's alignment.
                val width = (dimensions.width + video.widthAlignment - 1) /
                    video.widthAlignment * video.widthAlignment
                val height = (dimensions.height + video.heightAlignment - 1) /
                    video.heightAlignment * video.heightAlignment
                // Each capability offers its top bitrate only if it supports the aligned size at
                // this fps, and the largest offer wins. For example, 1080 with alignment 16
                // becomes 1088.
                video.bitrateRange.upper.takeIf {
                    video.areSizeAndRateSupported(width, height, fps.toDouble())
                }
            }.getOrNull()
        }.maxOrNull()
    }
}

internal fun supportedShareFrames(
    screen: ScreenShareDimensions,
    refreshRate: Float,
    maxBitrate: (ScreenShareDimensions, Int) -> Int?,
): List<ShareFrameOption> {
    val max = maxOf(screen.width, screen.height)
    return shareFormats.flatMap { (short, long) ->
        if (short > 1080 && max < long) return@flatMap emptyList()
        val dimensions = screenShareDimensions(screen.width, screen.height, ScreenShareQuality(long, 30, 0))
        listOf(30, 60).mapNotNull { fps ->
            if (fps == 60 && refreshRate < 59f) return@mapNotNull null
            // Bitrates below the floor reject the option. A rejected 720/30 falls back to the
            // baseline, so that entry is always present.
            maxBitrate(dimensions, fps)?.takeIf { it >= shareBitrates.first() }
                ?.let { ShareFrameOption(short, long, fps, it) }
                ?: baselineShareFrame.takeIf { short == 720 && fps == 30 }
        }
    }
}
