/*
 * Registers this device's push installation with the server and turns incoming push payloads into
 * local alerts. updateInstallation sends a persisted random installation id with the subscription,
 * or JSON null when there is none. onMessage validates the payload and discards repeats using
 * per-account markers kept in the same preferences file as the id. Only then does it show a
 * minimal alert built from ids.
 */
package chat.inorivoice.android

import android.content.Context
import org.json.JSONObject
import java.util.UUID

internal object BackgroundNotificationReceiver {
    suspend fun updateInstallation(m: InoriModel, subscription: String?) {
        // The account generation captured here must still match after the request.
        if (!m.loggedIn) error("Check failed.")
        // If the user logs out or switches account during mutate, the check after it throws, so
        // the caller never treats the result as belonging to the new account.
        val generation = m.accountGeneration
        val preferences = m.application.getSharedPreferences("push-delivery", Context.MODE_PRIVATE)
        // A random installation id is created once and then reused.
        val installationId = preferences.getString("installation-id", null)
            ?: UUID.randomUUID().toString().also {
                // The id is a String, so the Long-only pruning in onMessage never removes it.
                preferences.edit().putString("installation-id", it).apply()
            }
        m.rpc.mutate(
            "notifications.updateInstallation", obj(
                "installationId" to installationId,
                "platform" to "android",
                "subscription" to (subscription ?: JSONObject.NULL)
            )
        )
        if (!m.loggedIn || generation != m.accountGeneration) error("Check failed.")
    }

    fun onMessage(context: Context, payload: JSONObject, accountId: Int, alerts: MessageAlerts) {
        val recipient = id(payload, "accountId")
        val reminder = s(payload, "key")
        // Rejects payloads that are for another account, have a key outside 1..160 characters, or
        // have an unknown kind.
        if (accountId <= 0 || recipient != accountId || reminder.length !in 1..160 ||
            s(payload, "kind") !in setOf("inbox", "bookmark")
        ) return
        val channelId = id(payload, "channelId")
        val messageId = id(payload, "messageId")
        if (channelId <= 0 || messageId <= 0) return
        val preferences = context.getSharedPreferences("push-delivery", Context.MODE_PRIVATE)
        // A duplicated delivery of the same server occurrence never buzzes twice.
        val marker = "$accountId:$reminder"
        // Locking makes the contains check and the marker write atomic, so two concurrent
        // deliveries cannot both pass.
        synchronized(this) {
            if (preferences.contains(marker)) return
            val now = System.currentTimeMillis()
            preferences.edit().also {
                // Delivery markers older than 24h are dropped.
                preferences.all
                    .filter { (_, value) -> value is Long && now - value > 86_400_000L }
                    .keys.forEach(it::remove)
                it.putLong(marker, now)
            }.apply()
        }
        // The alert carries only the ids and fixed text, never the payload's key or kind.
        val message = obj("id" to messageId, "channelId" to channelId, "content" to "Inori")
        alerts.show(message, "Inori", false, accountId = accountId)
    }
}
