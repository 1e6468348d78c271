/*
 * Bundles a publishing session's id, its chosen screen-share preference and a live, nullable
 * stream of its stats.
 */
package chat.inorivoice.android

import kotlinx.coroutines.flow.StateFlow

data class AdvancedPublishingStatus(
  val sessionId: String,
  val preference: ScreenSharePreference,
  val stats: StateFlow<AdvancedScreenStats?>,
)
