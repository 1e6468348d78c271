/*
 * Origin and server id naming a realm; the defaults denote the official realm.
 */
package chat.inorivoice.android

data class LocalAudioRealm(
    val origin: String = "https://voice.example",
    val serverId: String = "",
)
