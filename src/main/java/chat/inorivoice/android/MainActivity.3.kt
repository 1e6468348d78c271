/*
 * Renders the sign-in screen and sends its credentials to the model, together with any pending
 * voice invite or friend link. Values from the model are read once per composition: the account
 * generation, the pending voice link and login invite, and a friend link marked for login. These
 * values decide which invite is used, whether the invite field appears and which consent object is
 * live. `submitLogin` is the single path to `m.login`, used both by the button and by the
 * keyboard's Done action. A `submitting` flag blocks repeated or overlapping requests until the
 * coroutine finishes.
 */
package chat.inorivoice.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// ── login ──────────────────────────────────────────────────────────────────────
@Composable fun Login(m: InoriModel) {
    val unState = remember { mutableStateOf("") }
    var un by unState
    val pwState = remember { mutableStateOf("") }
    var pw by pwState
    val guestInviteState = remember { mutableStateOf("") }
    var guestInvite by guestInviteState
    val rememberState = remember { mutableStateOf(true) }
    var remember by rememberState
    // These values are read when the screen composes, so a submit captures the values from the
    // latest composition, not from the moment the coroutine runs.
    val loginGeneration = m.accountGeneration
    val loginPendingInvite = m.voiceLinks.pending
    val loginVoiceInvite = m.voiceLinks.loginInvite
    val loginFriend = m.friendLinks.pending?.takeIf { it.useForLogin }
    val loginFocus = LocalFocusManager.current
    // A friend link used for login suppresses every invite. Otherwise a voice invite wins over the
    // typed guest invite, and the result is trimmed. For example, a blank voice invite and a typed
    // " ab12 " give "ab12".
    val initialLoginInvite =
        if (loginFriend != null) "" else loginVoiceInvite.ifBlank { guestInvite }.trim()
    // Keyed on the exact invite being submitted, so typing a different invite or any change in
    // generation or pending link yields a fresh consent object, and an earlier acceptance does not
    // carry over.
    val authConsent = remember(loginGeneration, loginPendingInvite, initialLoginInvite) {
        TemporaryInviteConsent()
    }
    val loginScope = rememberCoroutineScope()
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    // A stale error is cleared once the invite or the friend link changes.
    val errorState = remember(initialLoginInvite, loginFriend) { mutableStateOf("") }
    val error by errorState
    // The button and the keyboard's Done action submit through loginSubmit, which rechecks the
    // inputs, the submitting flag and consent, and quietly does nothing when a check fails.
    fun submitLogin() = loginSubmit(
        m, loginGeneration, loginPendingInvite, initialLoginInvite, loginFocus, loginScope, submittingState,
        unState, pwState, rememberState, errorState, authConsent, loginFriend, loginVoiceInvite, guestInviteState,
    )
    // Controls only the button's enabled state. The model's own `busy` flag also blocks it, and
    // consent only matters when the consent object says it is required.
    val canSubmit = !m.busy && !submitting && un.isNotBlank() && pw.isNotBlank() &&
        (!authConsent.required || authConsent.accepted)

    // `wrapContentWidth` followed by `widthIn(max = 480.dp)` centres a column at most 480dp wide
    // on large screens. `imePadding` and the vertical scroll keep the fields reachable while the
    // keyboard is open.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .widthIn(max = 480.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Image(painterResource(R.drawable.inori_icon), "Inori", Modifier.size(72.dp))
        Spacer(Modifier.height(20.dp)); BrandWordmark()
        Text(m.t("无论在哪里，和朋友在同一个频道。", "Your people. Your place. Wherever you are."),
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            un,
            { un = it },
            Modifier.fillMaxWidth(), enabled = !m.busy && !submitting,
            label = { Text(m.t("账号", "Username")) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { loginFocus.moveFocus(FocusDirection.Next) }),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            pw, { pw = it }, Modifier.fillMaxWidth(), enabled = !m.busy && !submitting,
            label = { Text(m.t("密码", "Password")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = if (loginFriend == null && loginVoiceInvite.isBlank()) {
                    ImeAction.Next
                } else ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = { submitLogin() },
                onNext = { loginFocus.moveFocus(FocusDirection.Next) },
            ),
            singleLine = true,
        )
        if (loginFriend == null) {
            // Shows the voice invite when one exists and locks it. Otherwise the field edits
            // `guestInvite`, which feeds `initialLoginInvite` on the next composition.
            OutlinedTextField(
                value = loginVoiceInvite.ifBlank { guestInvite },
                onValueChange = { guestInvite = it },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = !m.busy && !submitting,
                readOnly = loginVoiceInvite.isNotBlank(),
                label = { Text(m.t("邀请码（可选）", "Invite (optional)")) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submitLogin() }),
                singleLine = true,
            )
        }
        if (loginFriend != null) {
            Text(
                m.t("登录或注册时发送好友申请。", "Send a friend request when you sign in or register."),
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = { m.friendLinks.signInFirst(loginFriend) },
                enabled = !m.busy && !submitting,
            ) {
                Text(m.t("先登录，稍后确认", "Sign in first"))
            }
        }
        if (loginFriend == null && loginVoiceInvite.isNotBlank()) {
            Text(
                m.t("登录时接受此邀请；不会自动加入语音。", "This invitation is accepted on sign-in. Audio stays disconnected."),
                style = MaterialTheme.typography.bodySmall,
            )
            // Dismissal only happens when a pending voice link was captured. With a blank pending
            // link the button does nothing.
            TextButton(
                onClick = { if (loginPendingInvite != null) m.voiceLinks.dismiss(loginPendingInvite) },
                enabled = !m.busy && !submitting,
            ) {
                Text(m.t("取消此邀请", "Cancel this invitation"))
            }
        }
        // The whole row is the toggle target, with a minimum height of 48dp. The checkbox gets a
        // null handler so that a tap is handled once, by the row, and not by both.
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = remember,
                    enabled = !m.busy && !submitting,
                    role = Role.Checkbox,
                    onValueChange = { remember = it },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = remember, onCheckedChange = null, enabled = !m.busy && !submitting)
            Text(m.t("记住我", "Remember me"))
        }

        // Consent controls are disabled while a login is running or while the model is busy.
        TemporaryInviteConsentContent(m, authConsent, m.busy || submitting)
        if (error.isNotEmpty()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }

        // A spinner replaces the label whenever the model is busy or this screen is submitting.
        Button(
            onClick = { submitLogin() },
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
        ) { if (m.busy || submitting) BusySpinner(Modifier.size(22.dp)) else Text(m.t("登录", "Log in")) }
    }
}
