/*
 * Drives a password-change form: three observable text fields, derived validation flags, and a
 * suspend save that sends them as one JSON object through the injected update. The valid check
 * runs before sending, after success and after a failure.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the text of a password change form. The fields are cleared after a save or when the form is
 * no longer valid; a failed update keeps them for retry.
 */
class PasswordChangeState(private val valid: () -> Boolean = { true }, private val update: suspend (JSONObject) -> Unit) {
    var current by mutableStateOf("")
    var next by mutableStateOf("")
    var repeated by mutableStateOf("")
    var busy by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var forbidden by mutableStateOf(false)
        private set

    // Stays false until something is typed in the repeat field.
    val mismatch get() = repeated.isNotEmpty() && next != repeated
    val unchanged get() = next.isNotEmpty() && next == current
    // Both passwords must be 4 to 128 characters, so "abc" blocks saving.
    val canSave get() = !busy && current.length in 4..128 && next.length in 4..128 && next == repeated && !unchanged

    fun clear() { current = ""; next = ""; repeated = "" }

    suspend fun save(): Boolean {
        // Returns without touching busy or the error flags.
        if (!valid() || !canSave) return false
        busy = true; failed = false; forbidden = false
        try {
            update(obj("currentPassword" to current, "newPassword" to next, "confirmNewPassword" to repeated))
            // Checked again because the form may have become invalid while update was suspended;
            // save then returns false even though the update went through.
            val stillValid = valid()
            clear()
            return stillValid
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // forbidden is set only for an RpcFailure whose code is FORBIDDEN.
            if (valid()) { failed = true; forbidden = error is RpcFailure && error.code == "FORBIDDEN" } else clear()
            return false
        } finally {
            // Runs on every exit, including cancellation, so canSave can become true again.
            busy = false
        }
    }

    /** Saves from the sheet: hides the keyboard, and on success reports it and closes the sheet. */
    fun save(scope: CoroutineScope, surface: MessageCollectionSurface, stillCurrent: () -> Boolean, keyboard: SoftwareKeyboardController?, close: () -> Unit, model: InoriModel) {
        if (!surface.current(stillCurrent) || !canSave) return
        keyboard?.hide()
        scope.launch {
            if (save() && surface.current(stillCurrent)) {
                model.setError(model.t("密码已更新。", "Password updated."))
                surface.dismiss(close)
            }
        }
    }
}
