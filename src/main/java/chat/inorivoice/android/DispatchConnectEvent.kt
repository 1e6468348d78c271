/*
 * Forwards a connection event only for the current session, wrapping a numeric payload as an
 * object with an id.
 */
package chat.inorivoice.android

internal suspend fun InoriModel.dispatchConnectEvent(generation: Long, type: String, value: Any?) {
    if (generation != sessionGeneration) return
    event(type, if (value is Number) obj("id" to value.toInt()) else jo(value))
}
