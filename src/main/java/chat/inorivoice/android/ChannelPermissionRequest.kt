/*
 * Holds one channel's permission state as Compose-observable fields and runs its RPCs through
 * perform, which admits one call at a time. load must succeed before save or setCategorySync will
 * send anything, and the first successful write sets committed, which blocks any further write.
 * valid() is re-checked after each await, so results arriving once the request is no longer valid
 * leave state untouched.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ChannelPermissionRequest(private val channelId: Int, private val valid: () -> Boolean = { true }, private val rpc: suspend (String, JSONObject, Boolean) -> Any?) {
  var data by mutableStateOf(JSONObject()); private set
  var loaded by mutableStateOf(false); private set
  var busy by mutableStateOf(false); private set
  var failed by mutableStateOf(false); private set
  var denied by mutableStateOf(false); private set
  var committed by mutableStateOf(false); private set
  // Holds the RpcFailure code of the last failed sync and is reset before each save or sync
  // attempt.
  var syncFailure by mutableStateOf(""); private set

  // Loads the current permission document; success clears any previous authorization refusal.
  suspend fun load() = perform(false) { val value = jo(rpc("channels.getPermissions", obj("channelId" to channelId), false)); if (valid()) { data = value; loaded = true; denied = false } }

  // Persists an available snapshot and marks the permission draft as committed. A retry is allowed after a failed save
  // but never after the permission screen has proved unauthorized; once committed, no further write is sent.
  suspend fun save(input: JSONObject): Boolean {
    if (!loaded || denied) return false
    // A repeated save sends nothing and reports success for as long as the request stays valid.
    if (committed) return valid()
    syncFailure = ""
    // Parsing input from its string form gives a separate object, so adding channelId leaves the
    // caller's JSONObject unchanged.
    return perform(true) { rpc("channels.updatePermissions", JSONObject(input.toString()).put("channelId", channelId), true); if (valid()) committed = true }
  }

  // Applies only the category default under the category currently loaded into this guarded request.
  suspend fun setCategorySync(categoryId: Int, synced: Boolean): Boolean {
    // The category passed in must equal the categoryId read from the loaded data; on a mismatch
    // this returns false with no RPC.
    if (!loaded || denied || committed || id(data, "categoryId") != categoryId) return false
    syncFailure = ""
    return perform(true) {
      try {
        rpc("channels.syncPermissions", obj("channelId" to channelId, "synced" to synced, "expectedCategoryId" to categoryId), true)
        if (valid()) committed = true
      } catch (error: RpcFailure) {
        if (valid()) syncFailure = error.code
        // Rethrown so that perform still sets failed and can mark the request denied.
        throw error
      }
    }
  }

  // One non-reentrant boundary shared by load, save and sync.
  private suspend fun perform(saving: Boolean, work: suspend () -> Unit): Boolean {
    // A call made while another is running returns false at once instead of waiting.
    if (busy || !valid()) return false
    busy = true; failed = false
    return try {
      work()
      // If the request became invalid during work, this reports false even though the RPC
      // succeeded.
      valid()
    } catch (error: CancellationException) {
      // Cancellation propagates without setting failed, and finally still clears busy.
      throw error
    } catch (error: Exception) {
      if (valid()) {
        failed = true
        // For example, FORBIDDEN on save drops the data, so save returns false until a later load
        // succeeds; any other failed load clears denied, while failed writes leave it.
        if (error is RpcFailure && error.code in setOf("FORBIDDEN", "NOT_FOUND", "UNAUTHORIZED")) { denied = true; loaded = false; data = JSONObject() }
        else if (!saving) denied = false
      }
      false
    } finally {
      busy = false
    }
  }
}
