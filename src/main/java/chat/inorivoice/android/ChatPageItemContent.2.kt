/*
 * Renders one chat page entry by its index. The item is treated as a Uri, and its preview is drawn
 * inside a rounded surface. All preview, upload and pending state is passed straight through to
 * ChatAttachmentItem.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class ChatPagePendingItemContent(
    private val items: List<Any>,
    private val model: InoriModel,
    private val imagePreviewOriginDelegate: MutableState<Triple<Int, Int, Int>?>,
    private val imagePreviewDelegate: MutableState<String?>,
    private val videoPreviewDelegate: MutableState<String?>,
    private val context: Context,
    private val uploadingDelegate: MutableState<Boolean>,
    private val pending: List<Uri>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException when the item is not a Uri, and index must lie inside
        // items.
        val uri = items[index] as Uri
        // Each preview sits in a 12dp rounded surfaceVariant card.
        Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant, content = {
            ChatAttachmentItem(uri, model, imagePreviewOriginDelegate, imagePreviewDelegate, videoPreviewDelegate, context, uploadingDelegate, pending)
        })
    }
}
