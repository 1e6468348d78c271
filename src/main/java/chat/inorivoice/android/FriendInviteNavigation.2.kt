/*
 * Shows a dialog for the pending friend invitation link held in the model, letting the user send a
 * friend request or continue to sign in. It reads m.friendLinks.pending and m.accountGeneration,
 * dismisses requests bound to another account, and keys its local busy and error state to the
 * request and generation so that a new request or an account switch starts fresh. Acceptance runs
 * in a coroutine that checks current() before each write to shared or local state, so results that
 * arrive late are dropped.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

@Composable
fun FriendInviteLinkHost(m: InoriModel) {
    // With no pending link, nothing is composed.
    val req = m.friendLinks.pending ?: return

    // While signed out, hold the link until login or restore has finished.
    if (!m.loggedIn && (req.useForLogin || req.deferredUntilSignedIn || m.starting)) return
    val generation = m.accountGeneration
    val requestAccount = req.account
    // A request bound to a different account generation is dismissed from an effect keyed on req,
    // so the dismissal runs once and not during composition itself.
    if (requestAccount != null && requestAccount != generation) {
        LaunchedEffect(req) { m.friendLinks.dismiss(req) }
        return
    }

    // Changing the request or generation discards busy, err and the coroutine scope. Leaving
    // composition cancels the scope, which also cancels any accept still in flight.
    key(req, generation) {
        val busy = remember { mutableStateOf(false) }
        val err = remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        // True only while this exact request is still pending and the account has not switched.
        // Every callback and coroutine step checks it before acting.
        fun current(): Boolean = m.friendLinks.pending == req && generation == m.accountGeneration
        val close = remember(m, req, generation) {
            {
                // Dismissal is ignored while a send is in progress.
                if (!busy.value && current()) m.friendLinks.dismiss(req)
            }
        }
        val accept = remember(m, req, generation, scope) {
            {
                if (!busy.value && current()) {
                    // When signed out, the request goes to approveLogin and nothing is sent yet.
                    if (!m.loggedIn) m.friendLinks.approveLogin(req)
                    else {
                        busy.value = true
                        err.value = ""
                        scope.launch {
                            try {
                                // current is passed along as a callback, so the call receives the
                                // same staleness check.
                                m.acceptFriendLink(req.code) { current() }
                                if (!current()) return@launch
                                // The link is dismissed only after a successful send, and only
                                // while it is still current.
                                m.friendLinks.dismiss(req)
                                m.setError(m.t("好友申请已发送。", "Friend request sent."))
                            } catch (c: CancellationException) {
                                // Only a timeout is reported; other cancellations propagate.
                                if (c !is TimeoutCancellationException) throw c
                                if (current()) err.value = failureText(m, c)
                                return@launch
                            } catch (e: Exception) {
                                if (current()) {
                                    // A BAD_REQUEST RpcFailure gets the expired-or-used message.
                                    // Every other failure goes through failureText.
                                    err.value = if (e is RpcFailure && e.code == "BAD_REQUEST") {
                                        m.t(
                                            "好友邀请已过期、已使用或无法接受。",
                                            "This friend invitation expired, was used, or cannot be accepted.",
                                        )
                                    } else {
                                        failureText(m, e)
                                    }
                                }
                            } finally {
                                // busy is cleared only while current. Otherwise the keyed state is
                                // already being replaced.
                                if (current()) busy.value = false
                            }
                        }
                    }
                }
            }
        }
        FixedSurfaceDialog(onDismissRequest = close) {
            // weight with fill = false lets the column shrink to its content inside the dialog
            // while still scrolling when the content is taller.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
            Text(
                m.t("好友邀请", "Friend invitation"),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                if (m.loggedIn) {
                    m.t(
                        "使用当前账号向邀请者发送好友申请。",
                        "Send the inviter a friend request from this account.",
                    )
                } else {
                    m.t(
                        "登录或注册后向邀请者发送好友申请。",
                        "Sign in or register to send the inviter a friend request.",
                    )
                },
            )
            if (busy.value) BusyBar(Modifier.fillMaxWidth())
            if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error)
            // Both buttons are disabled while busy, which matches the busy guards in close and
            // accept.
            TextButton(
                onClick = close,
                enabled = !busy.value,
            ) { Text(m.t("取消", "Cancel")) }
            Button(
                onClick = accept,
                enabled = !busy.value,
            ) {
                Text(
                    if (m.loggedIn) m.t("发送好友申请", "Send friend request")
                    else m.t("继续登录", "Continue to sign in"),
                )
            }
            }
        }
    }
}
