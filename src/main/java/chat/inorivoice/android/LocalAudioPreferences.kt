/*
 * Keeps per-participant volume, screen volume and mute flags in SharedPreferences, under keys
 * scoped by realm, local account and participant id. get returns the scoped values when any exist.
 * Otherwise a permitted realm copies values from the default realm's key or an unscoped legacy key
 * into its scoped key. set always writes the scoped key and bumps revision, which get reads so
 * that observers re-read after writes. legacyAllowed ties each account to one default-origin
 * realm, which is the only realm that inherits old levels.
 */
package chat.inorivoice.android

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Realm-scoped registry of local listening choices. Different realms may share
 * user and participant IDs, so the key is `(origin, serverId, account, id)`.
 * Only the official realm may inherit levels stored under the older key
 * formats. Reads and writes need a positive local user and participant id.
 */
class LocalAudioPreferences(
    private val preferences: SharedPreferences,
    private val server: () -> LocalAudioRealm = { LocalAudioRealm() },
    private val owner: () -> Int,
) {
    /** Observable read dependency; bumped on every write. */
    var revision by mutableIntStateOf(0)
        private set
    val realm: LocalAudioRealm get() = server().let { localAudioRealm(it.origin, it.serverId) }

    // Uri.encode escapes colons, so the origin and server id cannot run into the neighbouring key
    // segments.
    private fun key(
        realm: LocalAudioRealm,
        account: Int,
        id: Int,
    ) = "localAudio:v2:${Uri.encode(realm.origin)}:${Uri.encode(realm.serverId)}:$account:$id"

    // Any one of the three entries counts, so a partly stored level is still read, with defaults
    // filling the rest.
    private fun hasLevel(key: String) =
        listOf(":volume", ":screenVolume", ":muted").any { preferences.contains("$key$it") }

    private fun legacyAllowed(
        realm: LocalAudioRealm,
        account: Int,
    ): Boolean {
        // Realms with a non-default origin never inherit.
        if (realm.origin != ACCOUNT_ORIGIN) return false
        val marker = "localAudio:legacyRealm:$account"
        val value = "${realm.origin}|${realm.serverId}"
        val existing = preferences.getString(marker, null)
        // Another realm already claimed this account's old levels, and only the empty-server
        // default can be replaced; for example, a marker for server a while on server b returns
        // false.
        if (existing != null && existing != value && existing != "$ACCOUNT_ORIGIN|") return false
        // Side effect: the first qualifying realm claims the marker for this account.
        if (existing != value) preferences.edit().putString(marker, value).apply()
        return true
    }

    private fun read(key: String): LocalAudioLevel {
        val volume =
            boundedParticipantGain(
                preferences.getFloat("$key:volume", 1f),
                3f,
            )
        // Screen audio falls back to the participant's stored volume.
        return LocalAudioLevel(
            volume,
            preferences.getBoolean("$key:muted", false),
            boundedParticipantGain(
                preferences.getFloat("$key:screenVolume", volume),
                2f,
            ),
        )
    }

    private fun write(
        key: String,
        value: LocalAudioLevel,
    ) = preferences.edit()
        .putFloat(
            "$key:volume",
            boundedParticipantGain(value.volume, 3f),
        )
        .putFloat(
            "$key:screenVolume",
            boundedParticipantGain(value.screenVolume, 2f),
        )
        .putBoolean("$key:muted", value.muted)
        .apply()

    fun get(id: Int): LocalAudioLevel {
        // Read only to register a snapshot dependency, so callers re-read when set bumps it.
        revision
        val account = owner()
        if (account <= 0 || id <= 0) return LocalAudioLevel()
        val realm = realm
        val scoped = key(realm, account, id)
        // Called before the scoped lookup so the marker is claimed even when scoped values already
        // exist.
        val fallback = legacyAllowed(realm, account)
        if (hasLevel(scoped)) return read(scoped)
        if (fallback) {
            val official = key(LocalAudioRealm(), account, id)
            val legacy = "localAudio:$account:$id"
            // Prefer the default realm's v2 key unless it is the scoped key itself; otherwise use
            // the unscoped legacy key.
            val inherited = if (official != scoped && hasLevel(official)) official else legacy
            // Inherited values are copied to the scoped key so later reads hit it directly;
            // revision is not bumped here.
            if (hasLevel(inherited)) return read(inherited).also { write(scoped, it) }
        }
        return LocalAudioLevel()
    }

    fun set(
        id: Int,
        value: LocalAudioLevel,
    ) {
        val account = owner()
        if (id <= 0 || account <= 0) return
        val realm = realm
        // For a default-origin realm, this claims the marker so that a different realm cannot
        // later inherit this account's old levels.
        legacyAllowed(realm, account)
        write(key(realm, account, id), value)
        // Bumped only after the write is queued; apply updates the in-memory values at once.
        revision += 1
    }
}
