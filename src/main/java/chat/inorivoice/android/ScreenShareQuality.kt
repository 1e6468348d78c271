/*
 * The size limit, frame rate and bitrate a screen share is sent with. BALANCED is the baseline
 * 720p option: a 1280-pixel long edge at 30 fps and 2.5 Mbps.
 */
package chat.inorivoice.android

data class ScreenShareQuality(val maxEdge: Int, val fps: Int, val bitrate: Int) {
    companion object {
        val BALANCED = ScreenShareQuality(1280, 30, 2_500_000)
    }
}
