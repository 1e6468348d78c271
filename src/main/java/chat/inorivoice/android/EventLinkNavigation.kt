/*
 * Turns an incoming URL into a pending event-link request that the UI observes. open() accepts
 * only URLs whose scheme, host and port match one of two fixed origins and that carry an event
 * query parameter. It then records a PendingEventLink with a rising revision, plus the model's
 * account generation and navigation revision when logged in. dismiss() and bindLogin() act only
 * while the given request is still the current one.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class EventLinkNavigation {
    var pending: PendingEventLink? by mutableStateOf(null)
        private set
    private var sequence = 0L

    fun open(
        m: InoriModel,
        url: String,
        ambiguous: Boolean = false,
    ): Boolean {
        val actual = url.toHttpUrlOrNull() ?: return false
        if (listOf(ORIGIN, ACCOUNT_ORIGIN).mapNotNull { it.toHttpUrlOrNull() }.none {
                it.scheme == actual.scheme && it.host == actual.host && it.port == actual.port
            } || "event" !in actual.queryParameterNames
        ) {
            return false
        }
        // Ambiguous links or URLs with credentials still record a request, but with a null id.
        val eventId = url.takeIf { !ambiguous && actual.username.isEmpty() && actual.password.isEmpty() }?.let(::parseEventLink)
        pending = PendingEventLink(
            eventId = eventId,
            sequence = ++sequence,
            account = if (m.loggedIn) m.accountGeneration else null,
            navigation = if (m.loggedIn) m.navigationRevision else null,
        )
        if (!m.loggedIn) {
            m.error = signInNotice(m)
        }
        return true
    }

    private fun signInNotice(m: InoriModel) = m.t("登录后可查看此活动。", "Sign in to view this event.")

    fun dismiss(request: PendingEventLink) {
        if (pending === request) pending = null
    }

    fun bindLogin(m: InoriModel, request: PendingEventLink) {
        // Only a request made while logged out gets bound, once login has finished starting.
        if (pending === request && request.account == null && m.loggedIn && !m.starting) {
            // Signed in, the event opens: the notice asking to sign in goes.
            if (m.error == signInNotice(m)) m.error = ""
            pending = request.copy(
                account = m.accountGeneration,
                navigation = m.navigationRevision,
            )
        }
    }
}
