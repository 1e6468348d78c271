package chat.inorivoice.android

/** A participant's local-only listening preferences. */
data class LocalAudioLevel(
    /** Participant gain, capped at 3.0 when stored; 1.0 = normal (>1 boosts). */
    val volume: Float = 1.0f,
    val muted: Boolean = false,
    /** Shared-screen audio gain, capped at 2.0 when stored; 1.0 = normal. */
    val screenVolume: Float = 1.0f,
)
