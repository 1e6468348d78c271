/*
 * Runs a sign-in submit once and discards any result that no longer matches the screen.
 * loginSubmit checks its guards, reads the form fields, sets the checking flag and launches a
 * coroutine. The coroutine may ask consent for an invite code, may stop a friend-invite sign-in
 * the server cannot handle, or calls model.login. After every suspension it re-checks
 * loginSubmitCurrent, so a changed account generation, voice link or friend link drops the
 * outcome, and the checking flag is cleared in finally.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readName(v: MutableState<String>): String = v.value
private fun readSecret(v: MutableState<String>): String = v.value
private fun readInvite(v: MutableState<String>): String = v.value
private fun readSave(v: MutableState<Boolean>): Boolean = v.value
private fun setSave(v: MutableState<Boolean>, value: Boolean) { v.value = value }

private fun readChecking(v: MutableState<Boolean>): Boolean = v.value
private fun setChecking(v: MutableState<Boolean>, value: Boolean) { v.value = value }
private fun readInviteFailure(v: MutableState<String>): String = v.value
private fun setInviteFailure(v: MutableState<String>, value: String) { v.value = value }
// A failed sign-in in the model's language, without the invitation check's label.
private fun readableAuthError(m: InoriModel, error: Exception): String = failureText(m, error)
internal fun loginSubmit(
    model: InoriModel, loginAccount: Long, link: PendingVoiceLink?, code: String,
    manager: FocusManager, scope: CoroutineScope, checking: MutableState<Boolean>, name: MutableState<String>,
    secret: MutableState<String>, save: MutableState<Boolean>, inviteFailure: MutableState<String>,
    consent: TemporaryInviteConsent, request: FriendInviteNavigation.Request?,
    incomingInvite: String, invite: MutableState<String>
) {
    // If any guard fails, the call returns with no side effects, so a second tap while checking is
    // true, or a blank name or secret, does nothing.
    if (model.loggedIn || loginAccount != model.accountGeneration ||
        link !== model.voiceLinks.pending || model.busy ||
        readChecking(checking) || model.validLoginUsername(readName(name)).isEmpty() ||
        readSecret(secret).isBlank()
    ) return
    // Fields are read before launching, so edits made during the consent prompt do not change what
    // is submitted.
    val nameText = model.validLoginUsername(readName(name))
    val secretText = readSecret(secret)
    val saveValue = readSave(save)
    manager.clearFocus()
    setChecking(checking, true)
    setInviteFailure(inviteFailure, "")
    scope.launch {
        // Set once the invitation is settled, so a failure after it reads as a failed sign-in.
        var signingIn = false
        try {
            // Only a non-empty code needs consent. If it is declined, nothing is sent, and finally
            // still resets checking.
            if (!code.isEmpty()) {
                val approved = consent.allow(
                    code,
                    { loginSubmitCurrent(model, loginAccount, link, request, code, incomingInvite, invite) },
                    { loginInvitePreview(model, code) }
                )
                if (!approved) return@launch
            }
            // Friend-invite sign-in needs server support. Without it, the notice appears only if
            // the attempt is still current, and login is never called.
            if (request != null && !model.rpc.supportsFriendInviteLogin()) {
                if (loginSubmitCurrent(model, loginAccount, link, request, code, incomingInvite, invite)) {
                    setInviteFailure(inviteFailure, model.t(
                        "此服务器暂不支持使用好友邀请登录。已有账号可以先登录，再确认发送好友申请。",
                        "This server cannot use a friend invitation at sign-in. If you already have an account, sign in first and then confirm the friend request."
                    ))
                }
                return@launch
            }
            if (loginSubmitCurrent(model, loginAccount, link, request, code, incomingInvite, invite)) {
                signingIn = true
                model.login(nameText, secretText, saveValue, code, request)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so a cancelled scope ends quietly instead of showing an
            // error.
            throw error
        } catch (error: Exception) {
            // Other failures are shown only for an attempt that is still current: a failed invitation
            // check with its label, a failed sign-in as the sign-in screen's own error.
            if (loginSubmitCurrent(model, loginAccount, link, request, code, incomingInvite, invite)) {
                setInviteFailure(inviteFailure, if (signingIn) readableAuthError(model, error) else failureText(
                    model,
                    error,
                    model.t("读取登录邀请", "Check sign-in invitation")
                ))
            }
        } finally {
            setChecking(checking, false)
        }
    }
}

// True while the sign-in attempt that started this submit is still the one on screen.
internal fun loginSubmitCurrent(
    model: InoriModel, loginAccount: Long, link: PendingVoiceLink?,
    request: FriendInviteNavigation.Request?, code: String, incomingInvite: String,
    invite: MutableState<String>
): Boolean {
    // A null pending link, or one not marked useForLogin, matches only a null request. Without a
    // request, the code must equal the trimmed incoming invite, or the typed invite if the
    // incoming one is blank. For example, "" incoming and " ab " typed gives "ab".
    return !model.loggedIn && loginAccount == model.accountGeneration &&
        link === model.voiceLinks.pending &&
        request === model.friendLinks.pending?.takeIf { it.useForLogin } &&
        (request != null || code == incomingInvite.ifBlank { readInvite(invite) }.trim())
}
