package chat.inorivoice.android

/**
 * Passes call data to receiveCall only while the session generation still matches.
 */
internal suspend fun InoriModel.receiveCallIfCurrent(generation: Long, value: Any?) {
    if (generation == sessionGeneration) receiveCall(jo(value))
}
