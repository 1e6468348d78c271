/*
 * Applies renewed credentials to a media connection, returning false instead of throwing.
 */
package chat.inorivoice.android

internal fun updateMedia(
    connection: AgoraScreenMedia.Connection,
    credentials: AgoraScreenCredentials,
): Boolean = runCatching {
    connection.renew(credentials)
}.isSuccess
