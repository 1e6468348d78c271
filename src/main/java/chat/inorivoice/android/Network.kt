/*
 * Turns JSON into plain Kotlin values and builds download URLs for stored files. The small
 * extensions replace missing keys and JSON nulls with empty or zero defaults, so callers never get
 * null. fileUrl writes query parameters that isPrivateAttachmentUrl later reads back.
 */
package chat.inorivoice.android

import android.net.Uri
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat service's one origin: the system property inori.origin (read once) points it elsewhere,
 * such as at a server on this machine; the account host then follows it.
 */
val ORIGIN: String = System.getProperty("inori.origin") ?: "https://api.chatservice.example"
val ACCOUNT_ORIGIN: String = if (System.getProperty("inori.origin") != null) ORIGIN else "https://chatservice.example"

/**
 * org.json drops a key whose value is a Kotlin null, so JSONObject.NULL keeps the key present with
 * an explicit null.
 */
internal fun obj(vararg items: Pair<String, Any?>): JSONObject = JSONObject().apply {
    items.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}

/**
 * Entries that are not objects are skipped, so the list can be shorter than length().
 */
internal fun JSONArray.rows(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key)?.rows().orEmpty()

@JvmName("rowsOf")
internal fun rows(json: JSONObject, key: String): List<JSONObject> = json.rows(key)

/**
 * isNull is checked first because optString turns a JSON null into the text "null".
 */
internal fun JSONObject.s(key: String, default: String = ""): String =
    if (isNull(key)) default else optString(key, default)

@JvmName("stringOf")
internal fun s(json: JSONObject, key: String, default: String = ""): String = json.s(key, default)

/**
 * A missing or non-numeric id gives 0.
 */
internal fun JSONObject.id(key: String = "id"): Int = optInt(key)

@JvmName("idOf")
internal fun id(json: JSONObject, key: String = "id"): Int = json.id(key)

internal fun Any?.jo(): JSONObject = this as? JSONObject ?: JSONObject()

@JvmName("objectOf")
internal fun jo(value: Any?): JSONObject = value.jo()

internal fun Any?.ja(): JSONArray = this as? JSONArray ?: JSONArray()

/** The string entries of an array; a missing array gives an empty list. */
internal fun strings(array: JSONArray?): List<String> =
    if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }

// Builds the public download URL for a stored file, carrying its access token and private flag.
internal fun fileUrl(file: JSONObject?): String? {
    file ?: return null
    val storedName = file.s("name")
    // A file with no stored name has no URL.
    if (storedName.isEmpty()) return null
    val encodedName = Uri.encode(storedName)
    val baseUrl = "$ORIGIN/public/$encodedName"
    val tokenizedUrl = if (file.has("_accessToken")) {
        "$baseUrl?accessToken=${
            URLEncoder.encode(file.s("_accessToken"), "UTF-8")
        }&expires=${file.optLong("_accessTokenExpiresAt")}"
    } else baseUrl
    // optBoolean gives false when the flag is absent.
    return if (file.optBoolean("_privateAttachment")) {
        // A token URL already holds '?', so it gets "&privateAttachment=1"; a bare URL gets
        // "?privateAttachment=1".
        val separator = if (tokenizedUrl.contains('?')) "&" else "?"
        "$tokenizedUrl${separator}privateAttachment=1"
    } else tokenizedUrl
}

internal fun isPrivateAttachmentUrl(url: String): Boolean =
    Uri.parse(url).getQueryParameter("privateAttachment") == "1"
