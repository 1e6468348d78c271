/*
 * Decides whether an invite code may be used. It fetches the preview once per code and requires
 * acceptance when the invite is temporary and the user is not already a member.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** Keeps preview review state tied to the exact invite it described. */
internal class TemporaryInviteConsent {
    private var reviewedCode: String? = null

    var required by mutableStateOf(false)
        private set

    var accepted by mutableStateOf(false)

    suspend fun allow(
        code: String,
        current: () -> Boolean,
        preview: suspend () -> JSONObject,
    ): Boolean {
        if (!current()) return false
        if (reviewedCode == code) return !required || accepted
        val invitation = preview()
        // This second check drops a preview that arrived after the request stopped being current.
        if (!current()) return false
        if (invitation.opt("temporary") !is Boolean) {
            error("Invalid invitation preview")
        }
        reviewedCode = code
        required = invitation.getBoolean("temporary") && !invitation.optBoolean("alreadyMember")
        // Resetting acceptance makes each newly reviewed code need fresh consent.
        accepted = false
        return !required
    }
}
