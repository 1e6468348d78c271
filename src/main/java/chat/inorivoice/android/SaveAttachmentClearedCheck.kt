/*
 * Empties the target content URI by opening it in write-truncate mode and closing the stream at
 * once.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Truncates the target; true when it could be opened for writing and closed.
internal class SaveAttachmentClearedCheck(
    private val context: Context,
    private val target: Uri,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * Any thrown failure, including a null stream turned into an exception by checkNotNull, yields
     * false.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Boolean = runCatching {
        checkNotNull(
            context.contentResolver
                .openOutputStream(target, "wt")
        ).close()
    }.isSuccess
}
