/*
 * Keeps one pending link request and one failure as Compose state. open checks a link's origin and
 * stores a Request, and dispatch consumes it once the model is signed in and not starting.
 * dispatch then reports the outcome through dispatchResolved or dispatchFailed. A generation
 * counter bumped by open and clear, plus an account and navigation snapshot, lets late callbacks
 * of an older dispatch see that they are stale and do nothing.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class MessageLinkNavigation {
  class Request(
    val target: MessageLinkTarget?,
    val channelId: Int?,
    val channelOnly: Boolean,
    val account: Long?,
    val navigation: Long?,
  )

  /**
   * retryable is false for the codes FORBIDDEN, UNAUTHORIZED, NOT_FOUND and BAD_REQUEST, and true
   * for any other code, including an empty one.
   */
  data class Failure(val request: Request, val code: String, val retryable: Boolean)

  var pending by mutableStateOf<Request?>(null)
    private set

  var failure by mutableStateOf<Failure?>(null)
    private set

  /**
   * Ticket counter that open and clear increment, so dispatchCurrent rejects callbacks from a
   * dispatch that captured an older value.
   */
  private var generation = 0L

  // Accepts only links whose origin matches the storage origin and stores them as a pending request.
  fun open(m: InoriModel, raw: String, ambiguous: Boolean): Boolean {
    val parsed = raw.toHttpUrlOrNull() ?: return false
    val hasMessage = "message" in parsed.queryParameterNames
    // A link must carry a message or a channel query parameter; when it has both, it is treated as
    // a message link.
    if (hasMessage.not() && "channel" !in parsed.queryParameterNames) return false
    val storage = m.rpc.storageOrigin.toHttpUrlOrNull() ?: return false
    // The public site accepts links on both its API host and its web host.
    val hosts = if (localAudioRealm(m.rpc.storageOrigin).origin == ACCOUNT_ORIGIN) {
      listOfNotNull(ORIGIN.toHttpUrlOrNull(), ACCOUNT_ORIGIN.toHttpUrlOrNull())
    } else {
      listOf(storage)
    }
    // Only scheme, host and port are compared, so any path on a matching origin is accepted.
    hosts.forEach { stored ->
      if (stored.scheme == parsed.scheme && stored.host == parsed.host && stored.port == parsed.port) {
        generation += 1L
        failure = null
        // At most one of target and channelId is set, chosen by hasMessage, and both are null when
        // the link is ambiguous. The snapshot is null while signed out, and dispatch never treats
        // a null snapshot as stale.
        pending = Request(parsedOnlyForAmbiguous(hasMessage, ambiguous, parsed)
          .takeIf { hasMessage }?.let(::parseMessageLink),
          parsedOnlyForAmbiguous(hasMessage, ambiguous, parsed)
            .takeIf { !hasMessage }?.let(::parseChannelLink),
          !hasMessage,
          m.accountGeneration.takeIf { m.loggedIn },
          m.navigationRevision.takeIf { m.loggedIn })
        // The request stays pending while signed out, so it can still be dispatched after sign-in;
        // for now only the prompt is shown.
        if (m.loggedIn.not() && (pending?.target != null || pending?.channelId != null)) {
          m.error = if (hasMessage.not()) {
            m.t("登录后打开此频道。", "Sign in to open this channel.")
          } else {
            m.t("登录后打开此消息。", "Sign in to open this message.")
          }
        }
        return true
      }
    }
    return false
  }

  fun clear() {
    generation += 1L
    pending = null
    failure = null
  }

  fun retry(m: InoriModel, entry: Failure) {
    val request = entry.request
    // Retry only while the captured account and navigation snapshot still match.
    if (failure === entry && entry.retryable &&
      request.account == m.accountGeneration &&
      request.navigation == m.navigationRevision && m.loggedIn) {
      failure = null
      pending = request
    }
  }

  fun dismiss(entry: Failure) {
    if (failure === entry) clear()
  }

  fun dispatch(m: InoriModel, request: Request) {
    // Only the exact pending instance is handled, so a repeated call for a consumed or replaced
    // request does nothing.
    if (pending !== request) return
    if (request.target == null && request.channelId == null) {
      clear()
      m.error = if (request.channelOnly) {
        m.t("此频道链接无效。", "This channel link is invalid.")
      } else {
        m.t("此消息链接无效。", "This message link is invalid.")
      }
      return
    }
    // Returns without consuming pending, so the same request can be dispatched again later.
    if (!m.loggedIn || m.starting) return
    pending = null
    // Stale snapshots are dropped without touching the model.
    if (request.account != null &&
      (request.account != m.accountGeneration || request.navigation != m.navigationRevision)) {
      return
    }
    // Captured before the calls below so that every callback compares against this dispatch's
    // ticket and snapshot.
    val ticket = generation
    val account = m.accountGeneration
    val navigation = m.navigationRevision
    // The stored copy carries the current snapshot, so retry accepts it only while that snapshot
    // still holds.
    val currentRequest = Request(request.target, request.channelId, request.channelOnly, account, navigation)
    when {
      request.target != null -> m.openLinkedMessage(
        request.target.channelId,
        request.target.messageId,
        { error -> dispatchFailed(currentRequest, ticket, m, account, navigation, error) },
        { dispatchResolved(ticket, m, account, navigation) },
        { dispatchCurrent(ticket, m, account, navigation) },
      )
      // Refresh the server structure first, then open the channel only if it is readable now.
      request.channelId != null -> m.run {
        try {
          val result = m.refreshLinkedStructure { dispatchCurrent(ticket, m, account, navigation) }
          // Checked again after the refresh, because a sign-out, a new open or a clear during it
          // makes the result stale.
          if (!dispatchCurrent(ticket, m, account, navigation)) return@run
          if (result == null) {
            dispatchFailed(currentRequest, ticket, m, account, navigation,
              IllegalStateException("Channel snapshot changed"))
            return@run
          }
          if (!m.canOpenTextChannelLink(request.channelId)) {
            // A listed but unreadable channel gives FORBIDDEN and an unknown id gives NOT_FOUND,
            // and both are non-retryable.
            val status = if (m.channels.any { it.id() == request.channelId }) "FORBIDDEN" else "NOT_FOUND"
            dispatchFailed(currentRequest, ticket, m, account, navigation,
              RpcFailure(status, "Channel unavailable"))
            return@run
          }
          dispatchResolved(ticket, m, account, navigation)
          m.openChannelReference(request.channelId)
        } catch (error: TimeoutCancellationException) {
          // This clause must come before the CancellationException clause because a timeout is a
          // subclass of it. A timeout becomes a retryable failure, while other cancellations
          // propagate.
          dispatchFailed(currentRequest, ticket, m, account, navigation, error)
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          dispatchFailed(currentRequest, ticket, m, account, navigation, error)
        }
      }
      else -> Unit
    }
  }

  /**
   * True only if no open or clear has happened since the ticket was taken and the user is still
   * signed in with the same account and navigation revision.
   */
  private fun dispatchCurrent(ticket: Long, model: InoriModel, account: Long, navigation: Long): Boolean =
    ticket == generation && model.loggedIn && account == model.accountGeneration && navigation == model.navigationRevision

  private fun dispatchResolved(ticket: Long, model: InoriModel, account: Long, navigation: Long) {
    if (dispatchCurrent(ticket, model, account, navigation)) clear()
  }

  private fun dispatchFailed(
    request: Request,
    ticket: Long,
    model: InoriModel,
    account: Long,
    navigation: Long,
    error: Exception,
  ) {
    if (!dispatchCurrent(ticket, model, account, navigation)) return
    // Non-RPC errors give an empty code, which is not in the fatal set, so they are retryable.
    val code = (error as? RpcFailure)?.code.orEmpty()
    failure = Failure(request, code, code !in setOf("FORBIDDEN", "UNAUTHORIZED", "NOT_FOUND", "BAD_REQUEST"))
  }

  /**
   * Returns null whenever ambiguous is true, whatever hasMessage is, so the request has neither
   * target nor channel and dispatch reports the link as invalid.
   */
  private fun parsedOnlyForAmbiguous(hasMessage: Boolean, ambiguous: Boolean, parsed: HttpUrl): HttpUrl? {
    if (hasMessage && ambiguous) return null
    if (hasMessage.not() && ambiguous) return null
    return parsed
  }
}
