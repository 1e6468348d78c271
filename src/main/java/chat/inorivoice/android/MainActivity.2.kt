/*
 * Draws a round user avatar from a JSON record: a letter on a secondary-container circle, an image
 * layered over it when fileUrl gives a URL for the avatar object, and a presence dot on the outer
 * box.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

// Round avatar: the first letter of the name, covered by the avatar picture when there is one,
// plus an optional presence dot in the bottom-end corner.
@Composable
fun Avatar(m: InoriModel, u: JSONObject, size: Int = 40, showStatus: Boolean = true) {
    // The outer box is not clipped, so the presence dot can sit on the corner instead of being cut
    // off by the circle clip applied to the inner box.
    Box(Modifier.size(size.dp)) {
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center
    ) {
        // At size 16 or less, fixed 10sp text and 12sp line height keep the letter inside the tiny
        // circle; larger sizes use theme defaults.
        Text(
            u.s("name", "I").take(1),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontWeight = FontWeight.Bold,
            fontSize = if (size <= 16) 10.sp else TextUnit.Unspecified,
            lineHeight = if (size <= 16) 12.sp else TextUnit.Unspecified
        )
        // The image is drawn after the letter in the same Box, so it covers the letter; with no
        // URL, only the letter shows.
        fileUrl(u.optJSONObject("avatar"))?.let {
            AsyncImage(
                model = imageRequest(LocalContext.current, m, it),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
        // The dot is skipped when showStatus is false or the record lacks a status key.
        if (showStatus && u.has("status")) {
            PresenceDot(u.s("status"), m.statusLabel(u.s("status")), Modifier.align(Alignment.BottomEnd))
        }
    }
}
