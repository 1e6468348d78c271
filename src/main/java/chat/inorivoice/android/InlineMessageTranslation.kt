/*
 * Holds one message's translation from source to target as Compose state, so UI reading loading,
 * failed or text recomposes when they change; it starts loading with no text.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

class InlineMessageTranslation(
    val source: String,
    val target: String
) {
    /**
     * The coroutine producing the translation, kept so a caller can cancel it.
     */
    var job: Job? = null
    private var loadingState by mutableStateOf(true)
    private var failedState by mutableStateOf(false)
    private var textState by mutableStateOf<String?>(null)

    var loading: Boolean
        get() = loadingState
        set(value) { loadingState = value }

    var failed: Boolean
        get() = failedState
        set(value) { failedState = value }

    var text: String?
        get() = textState
        set(value) { textState = value }
}
