/*
 * Places one Text inside a Row, with its content taken from model.t applied to the threads string
 * pair.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ThreadsLabel(private val model: InoriModel) {
    @Composable
    fun RowScope.Content() {
        Text(model.t("\u8ba8\u8bba\u4e32", "Threads"))
    }
}
