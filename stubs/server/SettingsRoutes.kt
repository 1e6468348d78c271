// Stand-in for the chat server: the paths of the settings (account data, installations) area. A device registers
// its installation (notifications.updateInstallation) and receives its message alerts on the notifications.onPush
// stream: each new inbox notice of the account becomes an alert {accountId, key, kind, channelId, messageId} unless
// the account's "notifications" preference mutes it ("none", or "mentions" for plain messages). Registering again
// delivers once more the unread alerts of the last ten minutes (delivery is at least once; the device drops repeats).
// The account's preferences and drafts are served with the extras (userData.*).
package chat.inorivoice.stub

import org.json.JSONObject

private class Installation(val platform: String, val subscription: Any, val registeredAt: Long)

private fun Store.installations(userId: Int) =
    area("installations") { mutableMapOf<Int, MutableMap<String, Installation>>() }.getOrPut(userId) { linkedMapOf() }

/** The alert a notice (as the notification stream carries it) makes on the user's devices, or null when none is due. */
private fun Store.alertFor(userId: Int, notice: JSONObject): JSONObject? {
    if (installations(userId).isEmpty() || !notice.isNull("readAt")) return null
    val mode = accountPreference(userId, "notifications") as? String ?: "all"
    if (mode == "none" || (mode == "mentions" && notice.optString("kind") !in setOf("mention", "reply", "direct"))) return null
    return json("accountId" to userId, "key" to "notice:${notice.optInt("id")}", "kind" to "inbox",
        "channelId" to notice.optInt("channelId"), "messageId" to notice.optInt("messageId"))
}

fun Routes.installSettings() {
    mutation("notifications.updateInstallation") { call ->
        val id = call.str("installationId")
        if (id.length > 100) throw RpcError("BAD_REQUEST", "Invalid installation id")
        val platform = call.str("platform")
        if (platform !in setOf("android", "ios", "web")) throw RpcError("BAD_REQUEST", "Unknown platform")
        call.store.installations(call.userId)[id] = Installation(platform, call.input.opt("subscription") ?: JSONObject.NULL, System.currentTimeMillis())
        val since = System.currentTimeMillis() - 10 * 60_000
        val recent = jo(this["notifications.get"]!!.handler!!(Call(call.server, call.session, json("limit" to 100))))
            .optJSONArray("notifications").objects().filter { it.optLong("createdAt") >= since }
        recent.reversed().forEach { notice ->
            call.store.alertFor(call.userId, notice)?.let { call.publish("push", json("userId" to call.userId, "alert" to it)) }
        }
        json("installationId" to id, "platform" to platform)
    }

    subscription("notifications.onPush") { call ->
        { event ->
            when {
                event.data.optInt("userId") != call.userId -> null
                event.topic == "push" -> event.data.optJSONObject("alert")
                event.topic == "notification" && event.data.optString("type") == "created" ->
                    event.data.optJSONObject("notification")?.let { call.store.alertFor(call.userId, it) }
                else -> null
            }
        }
    }
}

private fun jo(value: Any?): JSONObject = value as? JSONObject ?: JSONObject()
