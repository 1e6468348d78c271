/*
 * Origin and server id naming a realm; the defaults denote the official realm.
 */
package chat.inorivoice.android

data class LocalAudioRealm(
    val origin: String = ACCOUNT_ORIGIN,
    val serverId: String = "",
)
