/*
 * Records the send and receive transport states from update and derives a status string and a
 * recovery decision from them. reset sets both sides back to new and starts the unhealthy clock at
 * the given time. needsRecovery clears that clock whenever both sides count as connected.
 */
package chat.inorivoice.android

class VoiceTransportHealth {
  private var unhealthySince: Long? = null

  @Volatile
  private var send: String = "new"

  @Volatile
  private var receive: String = "new"

  fun reset(now: Long) {
    send = "new"
    receive = "new"
    unhealthySince = now
  }

  fun update(sender: Boolean, state: String) {
    if (sender) send = state else receive = state
  }

  fun connected(): Boolean =
    send in setOf("connected", "completed") &&
      receive in setOf("connected", "completed", "new")

  fun presentation(): String {
    val recovering = send in setOf("failed", "disconnected", "closed") ||
      receive in setOf("failed", "disconnected", "closed")
    return when {
      recovering -> "语音恢复中 / Recovering voice"
      connected() -> "语音已连接 / Voice connected"
      else -> "连接中 / Connecting"
    }
  }

  /** 短暂 disconnected 给传输层自愈窗口；failed 或长时间断开才重建。 */
  fun needsRecovery(now: Long): Boolean {
    if (connected()) {
      unhealthySince = null
      return false
    }
    // The first unhealthy poll without a reset starts the clock at now, and that start stays fixed
    // until a connected poll.
    val started = unhealthySince ?: now.also { unhealthySince = it }
    val disconnectGrace = if (send == "disconnected" || receive == "disconnected") {
      10_000L
    } else {
      25_000L
    }
    // Failed triggers recovery at once; otherwise, for example, with disconnected since 0 it
    // triggers at 10000, and with other states at 25000.
    return send == "failed" || receive == "failed" || now - started >= disconnectGrace
  }
}
