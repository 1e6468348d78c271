/*
 * Keeps a management edit from acting on stale state. It records the account generation and
 * community when it is built, and current() checks both and the active flag before work runs or
 * results apply. perform runs one action at a time on the scope and tracks busy and a failure
 * message. commit records named steps so each one applies once.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ManagementEdit(private val m: InoriModel, private val scope: CoroutineScope) {
    val account = m.accountGeneration; val community = m.community
    var active = true
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var committed by mutableStateOf(false)
        private set
    private val completedSteps = mutableSetOf<String>()
    // Each step runs at most once while this edit is still current.
    suspend fun commit(step: String, action: suspend () -> Unit) {
        if (!current() || step in completedSteps) return
        action()
        // A step is marked done, and committed set, only if the edit is still current after the
        // action finishes.
        if (current()) { completedSteps += step; committed = true }
    }
    fun current() = active && account == m.accountGeneration && community == m.community
    fun dismiss(close: () -> Unit) { if (current()) { active = false; close() } }
    fun perform(action: suspend () -> Unit) {
        if (!current() || busy) return
        busy = true; error = ""
        scope.launch {
            // current() is checked again here because the account or community can change between
            // launch and the coroutine starting.
            try { if (current()) action() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (current()) error = failureText(m, e) }
            finally { busy = false }
        }
    }
}
