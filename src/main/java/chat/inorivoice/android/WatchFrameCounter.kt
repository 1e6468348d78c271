/*
 * Counts frames that have a positive size and, on each sample, turns them into a per-second rate
 * and starts a new window. Both methods lock the counter, so frames and samples may come from
 * different threads.
 */
package chat.inorivoice.android

import kotlin.math.roundToInt

/** Counts frames between samples and reports the last frame size with the rate per second. */
class WatchFrameCounter(start: Long) {
  private var from = start
  private var frames = 0
  private var width = 0
  private var height = 0

  @Synchronized
  fun frame(w: Int, h: Int) {
    if (w > 0 && h > 0) {
      width = w
      height = h
      frames++
    }
  }

  @Synchronized
  fun sample(now: Long): WatchFrameSample? {
    // Kept at least 1 ms so the division cannot be by zero; for example, 30 frames over 1000 ms
    // gives 30.
    val map = (now - from).coerceAtLeast(1L)
    // Null until a sized frame has arrived, and the size is kept after later samples.
    val value = if (width == 0) null else WatchFrameSample(width, height, (frames * 1000.0 / map).roundToInt())
    from = now
    frames = 0
    return value
  }
}
