/*
 * Describes a screen-share frame option and derives its default bitrate from label height and
 * frame rate.
 */
package chat.inorivoice.android

data class ShareFrameOption(val labelHeight: Int, val edge: Int, val fps: Int, val maxBitrate: Int) {
    val defaultBitrate: Int
        get() {
            val base = when (labelHeight) {
                720 -> 2_500_000
                1080 -> 5_000_000
                1440 -> 8_000_000
                else -> 12_000_000
            }
            // Sixty fps doubles the base, so 1080 at 60 gives 10,000,000.
            return if (fps == 60) base * 2 else base
        }
}
