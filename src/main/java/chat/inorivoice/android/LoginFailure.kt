/*
 * Login error that carries a numeric status and an optional retry delay in seconds.
 */
package chat.inorivoice.android

class LoginFailure(val status: Int, message: String, val retrySeconds: Long? = null) : IllegalStateException(message)
