/*
 * Holds one community's role list as Compose state and drives drag reordering with an optimistic
 * save. replaceConfirmed loads server data, move turns a drag into a new order of editable ids,
 * and save previews that order, submits it with the positions it started from, then adopts or
 * rolls it back. While saving is true, loads and moves are ignored.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import org.json.JSONArray
import org.json.JSONObject

class RoleOrderState(val communityId: Int) {
    var revision = 0
        private set
    var snapshot by mutableStateOf(JSONObject())
        private set
    var rows by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var saving by mutableStateOf(false)
        private set
    var failureCode by mutableStateOf("")
        private set

    /**
     * Last server-accepted list, sorted by descending position; save checks requests against it
     * and rolls back to it.
     */
    private var confirmed = emptyList<JSONObject>()

    val canManage get() = snapshot.optBoolean("canManage")
    /**
     * Only roles strictly below ownPosition are editable, e.g. with ownPosition 5 a role at 5 is
     * locked and one at 4 is not.
     */
    fun editable(role: JSONObject) = canManage && role.optInt("position") < snapshot.optInt("ownPosition")
    val editableRows get() = rows.filter(::editable)

    val canReorder
        get() = canManage && rows.size <= 100 &&
                editableRows.size > 1 && editableRows.size < snapshot.optInt("ownPosition")

    fun replaceConfirmed(data: JSONObject) {
        // Skipped during a save so that an incoming refresh cannot overwrite the preview.
        if (saving) return
        revision += 1
        // Copied through its text so later changes to data do not reach the snapshot.
        snapshot = JSONObject(data.toString())
        confirmed = rows(snapshot, "roles").sortedWith(
            compareByDescending<JSONObject> { it.optInt("position") }.thenByDescending(JSONObject::id)
        )
        rows = confirmed
    }

    fun move(source: Int, destination: Int, after: Boolean): List<Int>? {
        if (!canReorder || saving) return null
        val ids = editableRows.map(JSONObject::id).toMutableList()
        if (source == destination || source !in ids || destination !in ids) return null
        ids.remove(source)
        // Example: with editable ids [7, 5, 3], moving 3 before 7 leaves [7, 5], then inserts at
        // index 0, giving [3, 7, 5]; an unchanged result returns null.
        ids.add(ids.indexOf(destination) + if (after) 1 else 0, source)
        return ids.takeIf { it != editableRows.map(JSONObject::id) }
    }

    /** The editable order with the role moved one place up (-1) or down (1), or null at an end. */
    fun moveIds(source: Int, direction: Int): List<Int>? {
        val ids = editableRows.map(JSONObject::id)
        val neighbour = ids.getOrNull(ids.indexOf(source) + direction)?.takeIf { source in ids } ?: return null
        return move(source, neighbour, direction > 0)
    }

    suspend fun save(order: List<Int>, submit: suspend (JSONObject) -> Unit): Boolean {
        val expectedEditable = confirmed.filter(::editable)
        // The order must be exactly a rearrangement of the confirmed editable ids.
        if (!canReorder || saving || order.size != expectedEditable.size ||
            order.toSet() != expectedEditable.map(JSONObject::id).toSet()) return false
        val sourceRows = confirmed
        val sourceMap = sourceRows.associateBy(JSONObject::id)
        // Positions the server is expected to hold before applying the new order
        val expected = JSONArray(
            sourceRows.map { obj("id" to it.id(), "position" to it.optInt("position")) }
        )
        saving = true
        failureCode = ""
        revision += 1
        val sourceLocked = sourceRows.filterNot(::editable)
        // Show the requested order right away; it is rolled back if the request fails
        val preview = order.map(sourceMap::getValue)
        rows = sourceLocked + preview
        try {
            submit(obj("communityId" to communityId, "roleIds" to JSONArray(order), "expected" to expected))
            val confirmedLocked = sourceRows.filterNot(::editable)
            // New positions count down from order.size, so three ids get 3, 2 and 1.
            val confirmedEditable = order.mapIndexed { index, id ->
                JSONObject(sourceMap.getValue(id).toString()).put("position", order.size - index)
            }
            confirmed = confirmedLocked + confirmedEditable
            rows = confirmed
            snapshot = JSONObject(snapshot.toString()).put("roles", JSONArray(confirmed))
            return true
        } catch (error: CancellationException) {
            rows = sourceRows
            if (error !is TimeoutCancellationException) throw error
            failureCode = "TIMEOUT"
            return false
        } catch (error: Exception) {
            rows = sourceRows
            failureCode = (error as? RpcFailure)?.code ?: "FAILED"
            return false
        } finally {
            saving = false
        }
    }
}
