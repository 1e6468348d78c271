/*
 * Links a composer to spoiler editing through read and write callbacks, which stay null until
 * assigned.
 */
package chat.inorivoice.android

import androidx.compose.ui.text.TextRange

class ComposerSpoilerBinding(
    val current: () -> Boolean = { true },
) {
    data class Snapshot(val text: String, val selection: TextRange)

    var read: (() -> Snapshot)? = null
    var write: ((Snapshot, String, TextRange) -> Boolean)? = null
}
