/*
 * Renders one server entry of a lazy rail. The entry is read from items by index, and the model's
 * current tab and community decide whether it is selected. It is drawn as a rounded icon with a
 * side indicator bar. Selection drives two animations, the bar height and the container colour,
 * and their durations drop to zero under reducedMotion. Click, long-click and accessibility
 * behaviour come from ServerRailCommunityTabClick, ServerRailCommunityClick and ServerRailCommunitySemantics,
 * each remembered so it is rebuilt only when its keys change.
 */
package chat.inorivoice.android

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

internal class ServerRailItemContent(
    private val items: List<JSONObject>,
    private val m: InoriModel,
    private val iconSize: Dp,
    private val reducedMotion: Boolean,
    private val actions: () -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // An item is selected only on the home tab and only when its id matches m.community; on
        // other tabs no item is marked.
        val selected = m.tab == "home" && id(item) == m.community
        // The bar grows to 60% of iconSize when selected and shrinks to 0dp otherwise; for
        // example, a 48dp icon gives a 28.8dp bar.
        val indicatorHeight by animateDpAsState(
            if (selected) iconSize * .6f else 0.dp, tween(if (reducedMotion) 0 else 160), label = "server-marker",
        )
        val container by animateColorAsState(
            if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            tween(if (reducedMotion) 0 else 160), label = "server-color",
        )
        // The remember keys include item, so a different JSONObject at the same index gets fresh
        // handlers.
        val openActions = remember(m, item, actions) { ServerRailCommunityClick(m, item, actions) }
        val select = remember(m, item) { ServerRailCommunityTabClick(m, item) }
        val rowSemantics = remember(item, selected) { ServerRailCommunitySemantics(item, selected) }
        Box(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .combinedClickable(onClick = select, onLongClick = openActions)
                .semantics(properties = rowSemantics),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.align(Alignment.CenterStart).width(4.dp).height(indicatorHeight)
                    .clip(RoundedCornerShape(3.dp)).background(MaterialTheme.colorScheme.onBackground),
            )
            Box(
                Modifier.size(iconSize).testTag("server-icon-${id(item)}")
                    .clip(RoundedCornerShape(13.dp)).background(container),
                Alignment.Center) {
                val name = s(item, "name", "I")
                // Only the first character of name is drawn, as a placeholder behind the image.
                Text(name.take(1), fontWeight = FontWeight.Bold)
                val iconUrl = fileUrl(item.optJSONObject("icon"))
                iconUrl?.let {
                    // The image is drawn after the letter and fills the box with Crop, so it
                    // covers the letter; a null iconUrl leaves only the letter.
                    AsyncImage(
                        imageRequest(LocalContext.current, m, it), null,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        return
    }
}
