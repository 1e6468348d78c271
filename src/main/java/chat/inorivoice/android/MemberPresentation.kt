/*
 * Decides how member names and activity look. Role colors come from a scoped value or the role
 * list, then get pushed toward white or black until they reach 4.5:1 contrast with the surface.
 * Activity is read from the voice map for the current community's voice channels.
 */
package chat.inorivoice.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import org.json.JSONObject

fun profileAccent(value: String, fallback: Color): Color =
    if (value.matches(Regex("#[0-9a-fA-F]{6}"))) Color(android.graphics.Color.parseColor(value)) else fallback

/**
 * A valid scoped #RRGGBB wins. Otherwise non-default roles sort first, highest id first, and the
 * first valid color is used, or an empty string if none is valid.
 */
fun displayRoleColor(scoped: String?, roles: List<JSONObject>): String {
    fun valid(s: String?) = s != null && Regex("#[0-9a-fA-F]{6}").matches(s)
    if (valid(scoped)) return scoped!!
    return roles
        .sortedWith(compareBy<JSONObject> { it.optBoolean("isDefault") }.thenByDescending { it.id() })
        .firstOrNull { valid(it.s("color")) }?.s("color") ?: ""
}

fun readableRoleColor(value: String, background: Color, fallback: Color): Color {
    // parseColor throws on empty or malformed text, and runCatching turns that into fallback.
    val color = runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrNull() ?: return fallback
    if (value.equals("#DADAE0", ignoreCase = true)) return fallback
    fun contrast(a: Color, b: Color) =
        (maxOf(a.luminance(), b.luminance()) + 0.05f) / (minOf(a.luminance(), b.luminance()) + 0.05f)
    if (contrast(color, background) >= 4.5f) return color
    val target = if (contrast(Color.White, background) > contrast(Color.Black, background)) Color.White else Color.Black
    // Blends in twenty 5% steps and keeps the first one that passes. A color that passes only at a
    // 60% blend stops at step 12, and fallback is used if even pure white or black fails.
    return (1..20).map { lerp(color, target, it / 20f) }.firstOrNull { contrast(it, background) >= 4.5f } ?: fallback
}

@Composable
fun memberNameColor(m: InoriModel, userId: Int, roleId: Int): Color {
    val scheme = MaterialTheme.colorScheme
    return readableRoleColor(m.roleColor(userId, roleId), scheme.surface, scheme.onSurface)
}

fun memberActivity(m: InoriModel, id: Int): String {
    val channels = m.channels.filter { it.id("communityId") == m.community && it.s("type") == "VOICE" }.map { it.id().toString() }
    // If a member appears in several voice channels, screen sharing in any one of them takes
    // precedence.
    val users = channels.mapNotNull { m.voiceMap.optJSONObject(it)?.optJSONObject("users")?.optJSONObject(id.toString()) }
    return when {
        users.any { it.optBoolean("sharingScreen") } -> m.t("\u6b63\u5728\u5171\u4eab\u5c4f\u5e55", "Sharing screen")
        users.isNotEmpty() -> m.t("\u8bed\u97f3\u4e2d", "In voice")
        else -> ""
    }
}
