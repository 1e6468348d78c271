/*
 * Keeps at most one pending voice or invite link as observable Compose state and carries it
 * through login. open creates the request; for a logged-out request, signIn marks it awaiting
 * login, bindLogin attaches the account once signed in, and loginInvite exposes an approved invite
 * in between. Each mutator compares by identity against pending, so stale requests are ignored.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class VoiceLinkNavigation {
    var pending by mutableStateOf<PendingVoiceLink?>(null)
        private set
    /**
     * Incremented per accepted link, so each request gets a fresh generation starting at 1.
     */
    private var sequence = 0L

    fun open(m: InoriModel, url: String, ambiguous: Boolean = false): Boolean {
        val link = url.toHttpUrlOrNull() ?: return false
        if (!link.queryParameterNames.contains("voice") &&
            !link.queryParameterNames.contains("invite")
        ) return false
        val api = m.rpc.storageOrigin.toHttpUrlOrNull() ?: return false
        // The main site accepts links from both the API host and the web host.
        val hosts = if (localAudioRealm(m.rpc.storageOrigin).origin == ACCOUNT_ORIGIN)
            listOf(ORIGIN, ACCOUNT_ORIGIN)
                .mapNotNull { it.toHttpUrlOrNull() }
        else listOf(api)
        // Only scheme, host and port are compared and the path is ignored; a URL or storage origin
        // that is not HTTP(S) has already returned false above.
        if (hosts.any {
                it.scheme == link.scheme &&
                    it.host == link.host &&
                    it.port == link.port
            }
        ) {
            // Clears any pending event link before this request replaces pending.
            m.eventLinks.pending?.let(m.eventLinks::dismiss)
            pending = PendingVoiceLink(
                target = if (ambiguous) null else parseVoiceLink(url),
                sequence = ++sequence,
                account = if (m.loggedIn) m.accountGeneration else null,
                navigation = if (m.loggedIn) m.navigationRevision else null
            )
            return true
        }
        return false
    }

    fun dismiss(request: PendingVoiceLink) {
        if (pending === request) pending = null
    }

    fun signIn(request: PendingVoiceLink, accept: Boolean) {
        // Only a still-current request made while logged out can move to awaiting login, and
        // approval also requires the target to carry an invite.
        if (pending !== request || request.account != null) return
        pending = request.copy(
            awaitingLogin = true,
            approvedLogin = accept && request.target?.invite != null
        )
    }

    fun bindLogin(m: InoriModel, request: PendingVoiceLink) {
        if (
            pending !== request ||
            request.account != null ||
            !m.loggedIn ||
            m.starting
        ) return
        pending = request.copy(
            account = m.accountGeneration,
            navigation = m.navigationRevision,
            awaitingLogin = false
        )
    }

    val loginInvite: String
        get() = pending
            ?.takeIf { it.account == null && it.awaitingLogin && it.approvedLogin }
            ?.target
            ?.invite
            .orEmpty()
}
