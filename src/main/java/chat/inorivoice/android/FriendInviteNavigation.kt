/*
 * Checks an incoming link for a friend invite and keeps at most one pending invite request as
 * Compose state. open returns false when the link is not an invite for an accepted origin, leaving
 * the link to other handlers. Otherwise it returns true, either after setting an error or after
 * storing a Request. dismiss, signInFirst and approveLogin act only on the exact pending instance,
 * so callbacks holding a replaced request do nothing.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class FriendInviteNavigation {
    var pending by mutableStateOf<Request?>(null)
        private set

    fun open(m: InoriModel, raw: String, ambiguous: Boolean): Boolean {
        val url = raw.toHttpUrlOrNull() ?: return false
        if ("friendInvite" !in url.queryParameterNames) return false
        val app = m.rpc.storageOrigin.toHttpUrlOrNull() ?: return false
        val allowed = if (localAudioRealm(m.rpc.storageOrigin).origin == ACCOUNT_ORIGIN) {
            // The production origin also accepts invite links on its API host.
            listOfNotNull(
                ORIGIN.toHttpUrlOrNull(),
                ACCOUNT_ORIGIN.toHttpUrlOrNull()
            )
        } else listOf(app)
        // Scheme, host and port must all match. For example, an http link to an https host is not
        // treated as an invite.
        if (allowed.none {
                it.scheme == url.scheme && it.host == url.host && it.port == url.port
            }
        ) {
            return false
        }
        // A repeated friendInvite parameter yields null and is rejected below.
        val code = url.queryParameterValues("friendInvite").singleOrNull()
        if (ambiguous || url.encodedPath != "/" || url.username.isNotEmpty() ||
            url.password.isNotEmpty()
        ) {
            clear()
            m.error = m.t(
                "好友邀请链接无效。",
                "This friend invitation link is invalid."
            )
            return true
        }
        val routeKeys = setOf("invite", "event", "voice", "channel", "message")
        // Links that also carry another route parameter are rejected instead of choosing one
        // meaning.
        if (url.queryParameterNames.any { it in routeKeys }) {
            clear()
            m.error = m.t(
                "好友邀请链接无效。",
                "This friend invitation link is invalid."
            )
            return true
        }
        // Codes must be 4 to 64 letters, digits, underscores or hyphens, so "abc" fails.
        if (code == null || !Regex("[A-Za-z0-9_-]{4,64}").matches(code)) {
            clear()
            m.error = m.t(
                "好友邀请链接无效。",
                "This friend invitation link is invalid."
            )
            return true
        }
        // The account generation is stored only when logged in; otherwise account is null.
        pending = Request(code, m.accountGeneration.takeIf { m.loggedIn })
        return true
    }

    fun dismiss(request: Request) {
        if (pending === request) clear()
    }

    fun clear() {
        pending = null
    }

    /**
     * Replacing the instance means holders of the old request no longer match pending.
     */
    fun signInFirst(request: Request) {
        if (pending === request) {
            pending = Request(
                request.code,
                request.account,
                deferredUntilSignedIn = true
            )
        }
    }

    fun approveLogin(request: Request) {
        if (pending === request) {
            pending = Request(
                request.code,
                null,
                useForLogin = true
            )
        }
    }

    internal class Request(
        val code: String,
        val account: Long?,
        val useForLogin: Boolean = false,
        val deferredUntilSignedIn: Boolean = false
    )
}
