/*
 * Tracks the JSON target a management editor shows, and gives each open a new generation.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class ManagementEditorHost {
    data class Selection(val generation: Long, val target: JSONObject?)
    var selection by mutableStateOf(Selection(0, null)); private set
    val target: JSONObject? get() = selection.target
    val generation: Long get() = selection.generation
    fun open(value: JSONObject) { selection = Selection(generation + 1, value) }
    /**
     * A stale close is ignored. For example, opened 3 against generation 4 returns false, while a
     * matching close sets generation 4 and target null.
     */
    fun close(opened: Long): Boolean =
        if (opened != generation) false else { selection = Selection(opened + 1, null); true }
}
