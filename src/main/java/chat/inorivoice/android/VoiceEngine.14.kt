/*
 * Declares VoiceEngine, whose companion object holds only a private rethrow helper.
 */
package chat.inorivoice.android

class VoiceEngine {

    companion object {
        // Rethrows a Throwable unchanged, so that callers can raise it without wrapping it.
        private fun rethrow(thrown: Throwable): RuntimeException = throw thrown
    }
}
