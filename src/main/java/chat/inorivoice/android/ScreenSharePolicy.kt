/*
 * Helpers for screen sharing: choosing localized text, scaling frame size, checking permissions in
 * bootstrap JSON, and classifying native producers.
 */
package chat.inorivoice.android

import android.content.Context
import org.json.JSONObject
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal fun screenShareText(context: Context, zh: String, en: String): String {
    val language = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("language", "system")
    // English when set to en, or when set to system (the default) with a non-Chinese locale. Any
    // other stored value picks zh.
    return if (language == "en" || (language == "system" && Locale.getDefault().language != "zh")) en else zh
}

fun screenShareDimensions(width: Int, height: Int, quality: ScreenShareQuality): ScreenShareDimensions {
    require(width > 0 && height > 0) { "Invalid screen size" }
    // The scale never exceeds 1, so frames only shrink. For example, 1440x3200 with maxEdge 1920
    // scales by 0.6 to 864x1920.
    val scale = min(1.0, quality.maxEdge.toDouble() / max(width, height))
    return ScreenShareDimensions(screenShareDimensionsEven(scale, width), screenShareDimensionsEven(scale, height))
}

private fun screenShareDimensionsEven(scale: Double, value: Int) =
    max(2, floor(value * scale / 2).toInt() * 2)

fun screenSharingAllowed(bootstrap: JSONObject, user: JSONObject, channelId: Int): Boolean {
    if (channelId <= 0) return false
    // A user without a roleIds array cannot share.
    val roles = user.optJSONArray("roleIds")?.let { array ->
        buildSet<Int> { repeat(array.length()) { add(array.optInt(it)) } }
    } ?: return false
    // Role 1 may always share; other roles need the SHARE_SCREEN permission.
    val hasShareScreen = 1 in roles || rows(bootstrap, "roles").any { role ->
        id(role) in roles && strings(role.optJSONArray("permissions")).contains("SHARE_SCREEN")
    }
    // A channel with no permissions entry denies sharing. Otherwise the channel must allow
    // viewing, joining and sharing.
    val permissions = bootstrap.optJSONObject("channelPermissions")
        ?.optJSONObject(channelId.toString())
        ?.optJSONObject("permissions") ?: return false
    return hasShareScreen && permissions.optBoolean("VIEW_CHANNEL") &&
        permissions.optBoolean("JOIN") && permissions.optBoolean("SHARE_SCREEN")
}

/**
 * A video producer whose appData JSON has kind "screen" is reported as screen. Invalid JSON keeps
 * the given kind.
 */
fun nativeProducerKind(kind: String, appData: String?): String =
    if (kind == "video") {
        runCatching { JSONObject(appData ?: "{}").optString("kind") == "screen" }
            .getOrDefault(false)
            .let { if (it) "screen" else kind }
    } else kind
