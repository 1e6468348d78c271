/*
 * Turns failures from sign-in, uploads, RPC calls and the network into short bilingual guidance,
 * passing a Chinese text and then an English text to m.t for each case. The two-argument
 * failureText is the entry point: it hands LoginFailure and UploadFailure to private helpers, then
 * tests RpcFailure flags and codes, then network exception types. Every when block takes its first
 * matching branch, so branch order decides the text. The three-argument overload adds an action
 * label in front, and displayFeedback separately screens free-form text for raw technical
 * payloads.
 */
package chat.inorivoice.android

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.TimeoutCancellationException

/**
 * This string is both the English text shown to the user and the exact server message compared
 * against below, so editing it also changes which errors match.
 */
internal const val INVITATIONS_PAUSED_MESSAGE = "Invitations to this server are paused. Please try again later."

/**
 * The Chinese prefix wraps the label in corner brackets and ends with a full-width colon. For
 * example, action "Upload" with an English result gives "Upload: " followed by the message.
 */
fun failureText(m: InoriModel, error: Exception, action: String) =
    m.t("「$action」：", "$action: ") + failureText(m, error)

/**
 * Status checks come before message checks. A 429 whose message is "Invalid credentials" therefore
 * still reads as rate limiting, and any status of 500 or more hides the server's message.
 */
private fun loginFailureText(m: InoriModel, error: LoginFailure): String = when {
    // The wait is interpolated exactly as retrySeconds holds it. When it is null, the next branch
    // gives the same advice without a number.
    error.status == 429 && error.retrySeconds != null -> m.t(
        "登录尝试过于频繁，请等待 ${error.retrySeconds} 秒后再登录。",
        "Too many sign-in attempts. Wait ${error.retrySeconds} seconds before trying again.",
    )
    error.status == 429 -> m.t(
        "登录尝试过于频繁，请稍后再登录。",
        "Too many sign-in attempts. Try signing in again shortly.",
    )
    error.status >= 500 -> m.t(
        "登录服务暂时无法处理请求，请稍后再登录。",
        "The sign-in service is temporarily unavailable. Try signing in again shortly.",
    )
    error.message == "Invalid credentials" -> m.t(
        "账号或密码不正确，请重新输入。",
        "The account name or password is incorrect. Please try again.",
    )
    error.message == "This identity is reserved" -> m.t(
        "这个登录名由系统保留，请换一个。",
        "This account name is reserved. Choose another one.",
    )
    error.message == "This server only accepts sign in through its identity provider" -> m.t(
        "此服务器要求单点登录，请在网页版选择 SSO 登录。",
        "This server requires single sign-on. Choose SSO on the web sign-in page.",
    )
    // Only the prefix is matched, so whatever follows "Identity banned: " never reaches the user.
    error.message?.startsWith("Identity banned: ") == true -> m.t(
        "此账号已被禁止登录。如需申诉，请联系管理员。",
        "This account is blocked from signing in. Contact an administrator to appeal.",
    )
    error.message == INVITATIONS_PAUSED_MESSAGE -> m.t(
        "此服务器已暂停邀请，请稍后重试。",
        INVITATIONS_PAUSED_MESSAGE,
    )
    // All three invitation messages share one text. A null message is not in the set and falls
    // through to the generic fallback.
    error.message in setOf(
        "This friend invitation is invalid or cannot be accepted",
        "This invitation is invalid or cannot be accepted",
        "Choose only one invitation",
    ) -> m.t(
        "无法使用此邀请。请让邀请人重发链接，然后只打开一个邀请。",
        "This invitation could not be used. Ask the sender for a new link and open one invite at a time.",
    )
    error.message == "Password must be at least 4 characters long" -> m.t(
        "密码至少需要 4 个字符。",
        "Enter at least 4 characters for your password.",
    )
    else -> m.t(
        "登录服务没有确认请求，请重新打开登录页后再试。",
        "The sign-in service didn't confirm the request. Reopen the sign-in page and try again.",
    )
}

/**
 * Pairs of status and message are tested before bare statuses. A 413 with "local size limit" gets
 * the fixed 25 MiB text, while any other 413 gets the server-limit text.
 */
private fun uploadFailureText(m: InoriModel, error: UploadFailure): String = when {
    error.status == 413 && error.message == "local size limit" -> m.t(
        "单个附件不能超过 25 MiB。请压缩文件或选择更小的文件。",
        "Each attachment must be 25 MiB or smaller. Compress the file or choose a smaller one.",
    )
    error.status == 403 && error.message == "File uploads are disabled on this server" -> m.t(
        "服务器已关闭文件上传。请联系服务器管理员。",
        "File uploads are disabled on this server. Contact a server administrator.",
    )
    error.status == 400 && error.message == "Invalid file name" -> m.t(
        "服务器无法使用这个文件名。请重命名文件后再上传。",
        "The server cannot use this file name. Rename the file and upload again.",
    )
    error.status == 401 -> m.t(
        "上传需要有效的登录状态。请重新登录，再选择文件。",
        "Your sign-in has expired. Sign in again, then reselect the file.",
    )
    // This is reached only for a 403 whose message is not the uploads-disabled text matched
    // earlier.
    error.status == 403 -> m.t(
        "当前无法上传文件。请让管理员核对你的上传权限和服务器的上传设置。",
        "Uploads are unavailable. Ask an administrator to check your upload permission and the server upload setting.",
    )
    error.status == 413 -> m.t(
        "文件超过服务器的上传大小限制。请压缩文件或选择更小的文件。",
        "This file exceeds the server upload limit. Compress the file or choose a smaller one.",
    )
    error.status == 429 -> m.t(
        "短时间内上传次数过多，请稍后再上传。",
        "Too many uploads. Wait a moment before uploading again.",
    )
    // A status from 200 to 299 still ends up here, so the text points at the missing attachment
    // rather than the connection.
    error.status in 200..299 -> m.t(
        "服务器未返回可用的附件。请重新选择文件并上传。",
        "The server did not return a usable attachment. Reselect the file and upload again.",
    )
    else -> m.t(
        "文件上传未获确认。请检查网络，再重新选择附件。",
        "The upload was not confirmed. Check your connection and reselect the attachment.",
    )
}

/** Converts technical exceptions from connection, upload, and action paths into guidance users can act on. */
fun failureText(m: InoriModel, error: Exception): String = when {
    error is LoginFailure -> loginFailureText(m, error)
    error is UploadFailure -> uploadFailureText(m, error)
    error is InvalidInviteCode -> m.t(
        "请输入完整邀请链接，或 4 至 64 位由字母、数字、下划线或短横线组成的邀请码。",
        "Enter a full invite link or a 4–64 character code using letters, numbers, underscores or hyphens.",
    )
    // This catches the paused-invitations message on any error type other than LoginFailure, which
    // already handled it in its own helper.
    error.message == INVITATIONS_PAUSED_MESSAGE -> m.t(
        "此服务器已暂停邀请，请稍后重试。",
        INVITATIONS_PAUSED_MESSAGE,
    )
    // Both RpcFailure flags are checked before the code branches, so they take priority over the
    // generic text for whatever code the failure carries.
    error is RpcFailure && error.isMissingReplyTarget -> m.t(
        "被回复的消息已无法查看。请取消引用或选择另一条消息。",
        "The original message is unavailable. Remove the reply or choose another message.",
    )
    error is RpcFailure && error.requiresServerPassword -> m.t(
        "服务器密码不正确，请重新输入服务器密码。",
        "The server password is incorrect. Re-enter the server password.",
    )
    // These exact messages are matched before the codes. A voice conflict therefore gets its own
    // text whatever code the RpcFailure has.
    error is RpcFailure && error.message == "Voice is active on another device" -> m.t(
        "另一台设备正在使用语音，请先在那里断开连接。",
        "Voice is active on another device. Disconnect there first.",
    )
    error is RpcFailure && error.message == "User already in a voice channel" -> m.t(
        "你已连接到一个语音频道。请查看当前语音连接，再切换频道。",
        "You are already connected to voice. Check the current call before switching channels.",
    )
    (error as? RpcFailure)?.code == "SERVICE_UNAVAILABLE" -> m.t(
        "服务器处理请求时出错。请刷新查看结果后再决定是否重试。",
        "The server couldn't process the request. Refresh to check the result before trying again.",
    )
    (error as? RpcFailure)?.code == "UNAUTHORIZED" -> m.t(
        "登录验证失败，请重新登录。",
        "Sign-in verification failed. Please sign in again.",
    )
    (error as? RpcFailure)?.code == "TOO_MANY_REQUESTS" -> {
        // The cast cannot fail here, because the when condition above has already confirmed the
        // code on an RpcFailure.
        val wait = (error as RpcFailure).slowModeRetryAfterSeconds
        when {
            // Only waits from 1 to 21,600 seconds (six hours) are shown as a number. For example,
            // 30 gives "Wait 30 s", while 0 or 40,000 moves on to the message check.
            wait in 1..21_600 -> m.t(
                "慢速模式已开启，请等待 $wait 秒后再发送。",
                "Slow mode is active. Wait $wait s before sending.",
            )
            // A server message about slow mode without a usable wait keeps the slow-mode wording.
            // Any other TOO_MANY_REQUESTS gets the general rate-limit text.
            error.message == "Slow mode is active. Wait before sending another message." -> m.t(
                "慢速模式已开启，请稍后再发送。",
                "Slow mode is active. Wait before sending another message.",
            )
            else -> m.t("操作过于频繁，请稍后重试。", "Too many requests. Please try again shortly.")
        }
    }
    (error as? RpcFailure)?.code == "BAD_REQUEST" -> m.t(
        "服务器拒绝了提交的内容。请刷新当前页面，核对内容后重试。",
        "The server rejected the submitted information. Refresh the view and review it before retrying.",
    )
    (error as? RpcFailure)?.code == "INTERNAL_SERVER_ERROR" -> m.t(
        "服务器处理请求时出错。请刷新查看结果后再决定是否重试。",
        "The server couldn't process the request. Refresh to check the result before trying again.",
    )
    (error as? RpcFailure)?.code == "FORBIDDEN" -> m.t(
        "你没有执行此操作的权限。",
        "You do not have permission for this action.",
    )
    (error as? RpcFailure)?.code == "CONFLICT" -> m.t(
        "内容已在其他位置更改，请刷新后重试。",
        "This changed elsewhere. Refresh and try again.",
    )
    (error as? RpcFailure)?.code == "PAYLOAD_TOO_LARGE" -> m.t(
        "提交的内容超过大小限制。请缩小文件或缩短文字后重试。",
        "The content exceeds the size limit. Use a smaller file or shorter text and try again.",
    )
    (error as? RpcFailure)?.code == "NOT_FOUND" -> m.t(
        "内容已删除或无法访问，请刷新后重试。",
        "This content is unavailable. Refresh and try again.",
    )
    (error as? RpcFailure)?.code == "UNPROCESSABLE_CONTENT" -> m.t(
        "服务器拒绝了提交的内容。请刷新当前页面，核对内容后重试。",
        "The server rejected the submitted information. Refresh the view and review it before retrying.",
    )
    (error as? RpcFailure)?.code == "BAD_GATEWAY" -> m.t(
        "服务器处理请求时出错。请刷新查看结果后再决定是否重试。",
        "The server couldn't process the request. Refresh to check the result before trying again.",
    )
    // UnknownHostException, SSLHandshakeException, SocketTimeoutException and ConnectException are
    // all subclasses of IOException. They must stay above the IOException branch, or they would
    // get its generic text.
    error is UnknownHostException -> m.t(
        "找不到服务器地址，请检查网络和 DNS 设置。",
        "The server address could not be resolved. Check your connection and DNS settings.",
    )
    error is SSLHandshakeException -> m.t(
        "无法建立安全连接，请核对系统日期和时间后重试。",
        "A secure connection could not be established. Check the device date and time and try again.",
    )
    // TimeoutCancellationException comes from a kotlinx.coroutines timeout, not from I/O. Grouping
    // it here gives both kinds of timeout the same refresh advice.
    error is SocketTimeoutException || error is TimeoutCancellationException -> m.t(
        "等待服务器响应超时。请检查连接并刷新查看结果。",
        "The server didn't respond in time. Check your connection and refresh to see the result.",
    )
    error is ConnectException -> m.t(
        "与服务器的连接已断开。请重新连接后再操作。",
        "The server connection is unavailable. Reconnect before trying again.",
    )
    error is IOException -> m.t(
        "连接失败，请检查网络后重试。",
        "Could not connect. Check your connection and try again.",
    )
    // This substring fallback catches the voice conflict on exceptions that are not RpcFailure,
    // such as a longer message that contains the phrase.
    error.message?.contains("Voice is active on another device") == true -> m.t(
        "另一台设备正在使用语音，请先在那里断开连接。",
        "Voice is active on another device. Disconnect there first.",
    )
    else -> m.t(
        "没有收到完成确认。请刷新查看结果，再决定是否重试。",
        "The result wasn't confirmed. Refresh to check what happened before trying again.",
    )
}

/** Keeps short diagnostics readable without leaking long stacks or raw payloads into the actionable message. */
internal fun displayFeedback(m: InoriModel, value: String): String {
    // Trimming also removes leading whitespace, so the prefix tests below see the first real
    // character.
    val trimmed = value.trim()
    // Any one signal marks the text as technical: more than 800 characters, a JSON-like opening
    // brace or bracket, an HTML opening tag in any case, "Exception:" or "Traceback (" anywhere,
    // or a stack-frame line. For example, a line "    at a.B.c(" matches the regex, because
    // multiline mode lets ^ match at the start of each line.
    val technicalPayload = trimmed.length > 800 ||
        trimmed.startsWith('{') ||
        trimmed.startsWith('[') ||
        trimmed.startsWith("<html", ignoreCase = true) ||
        "Exception:" in trimmed ||
        "Traceback (" in trimmed ||
        Regex("""(?m)^\s*at [\w.$]+\(""").containsMatchIn(trimmed)
    // Technical text is replaced by the same fallback wording that failureText uses. Anything else
    // is returned trimmed, so an empty or blank value comes back as an empty string.
    return if (technicalPayload) m.t(
        "没有收到完成确认。请刷新查看结果，再决定是否重试。",
        "The result wasn't confirmed. Refresh to check what happened before trying again.",
    ) else trimmed
}
