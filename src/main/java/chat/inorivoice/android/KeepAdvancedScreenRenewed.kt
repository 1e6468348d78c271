/*
 * Renews screen credentials before they expire and pushes them into the media connection while the
 * scope is active and the ticket is current. If renewal fails and 15 seconds or less remain, it
 * closes under the ticket and stops.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout

internal suspend fun VoiceEngine.keepAdvancedScreenRenewed(
    scope: CoroutineScope,
    initial: AgoraScreenCredentials,
    ticket: Long,
    screen: AdvancedScreen,
    role: String,
    media: AgoraScreenMedia.Connection,
    close: suspend () -> Unit,
) {
    var expiresAt = initial.expiresAt

    while (scope.isActive && lifecycle.current(ticket)) {
        // Wakes one minute before expiry, but waits at least one second: with 30 s left, 30000 -
        // 60000 is raised to 1000.
        delay((expiresAt - System.currentTimeMillis() - 60_000L).coerceAtLeast(1_000L))
        val renewed = try {
            withTimeout(5_000L) { renewCredentials(screen, role) }
        } catch (e: TimeoutCancellationException) {
            null
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            null
        }
        // Applies only credentials that extend expiry; on success it skips the five-second retry
        // pause.
        if (renewed != null && renewed.expiresAt > expiresAt) {
            val renewedMedia = serialized(ticket) { updateMedia(media, renewed) }
            if (renewedMedia) {
                expiresAt = renewed.expiresAt
                continue
            }
        }
        if (expiresAt - System.currentTimeMillis() <= 15_000L) {
            serialized(ticket) { runCloseUncancellable(close) }
            return
        }
        delay(5_000L)
    }
}
