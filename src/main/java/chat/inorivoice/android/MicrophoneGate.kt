/*
 * Holds a mute flag and pushes it into at most one attached enable callback. It starts muted, so
 * nothing is enabled until setMuted(false). Every change is synchronized, and attach switches any
 * earlier callback off first.
 */
package chat.inorivoice.android

class MicrophoneGate {
    private var apply: ((Boolean) -> Unit)? = null
    private var muted = true

    @Volatile
    var isSending: Boolean = false
        private set

    @Synchronized
    fun setMuted(value: Boolean) {
        muted = value
        // Cleared before the callback runs so that lock-free readers never see sending during a
        // disable.
        if (value) isSending = false
        apply?.invoke(!value)
        isSending = !value && apply != null
    }

    @Synchronized
    fun attach(allowed: () -> Boolean = { true }, setEnabled: (Boolean) -> Unit) {
        isSending = false
        apply?.invoke(false)
        if (!allowed()) {
            apply = null
            setEnabled(false)
            return
        }
        apply = setEnabled
        setEnabled(!muted)
        isSending = !muted
    }

    @Synchronized
    fun detach() {
        isSending = false
        apply?.invoke(false)
        apply = null
    }
}
