package chat.inorivoice.android

import java.time.ZoneOffset

/**
 * 一個事件的時間戳、允許的偏移集與錯誤摘要。
 */
data class EventWallTime(
    val epoch: Long?,
    val offsets: List<ZoneOffset>,
    val error: String? = null,
)
