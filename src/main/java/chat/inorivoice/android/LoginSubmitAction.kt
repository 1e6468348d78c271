/*
 * Binds the login form inputs into a no-argument action that calls loginSubmitCurrent and returns
 * its Boolean result.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

private class LoginSubmitAction(
    private val model: InoriModel,
    private val loginAccount: Long,
    private val loginRequest: PendingVoiceLink,
    private val friendRequest: FriendInviteNavigation.Request,
    private val code: String,
    private val incomingInvite: String,
    private val inviteDelegate: MutableState<String>,
) : () -> Boolean {
    /**
     * The values are fixed when the action is built. Only inviteDelegate's contents can change
     * between calls.
     */
    override fun invoke(): Boolean =
        loginSubmitCurrent(
            model,
            loginAccount,
            loginRequest,
            friendRequest,
            code,
            incomingInvite,
            inviteDelegate,
        )
}
