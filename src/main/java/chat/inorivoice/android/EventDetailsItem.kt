/*
 * Shows an event's details and a copy-link button built from its id.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun LazyItemScope.EventDetailsItem(m: InoriModel, event: JSONObject) {
  EventDetailsText(m, event)
  EventLinkCopyButton(m, id(event))
}
