/*
 * Packs the arguments of validJoin into a no-argument Boolean check that a caller
 * can run again later.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Keeps references to the state holders, not their values, so each invoke sees the current
 * snapshot, snapshotAccess and acceptedCommunity.
 */
internal class VoiceLinkJoinActionOne(
  private val model: InoriModel,
  private val target: Int,
  private val snapshot: MutableState<JSONObject?>,
  private val request: PendingVoiceLink,
  private val snapshotAccess: MutableLongState,
  private val acceptedCommunity: MutableIntState,
) : Function0<Boolean> {
  override fun invoke(): Boolean = validJoin(model, target, snapshot, request, snapshotAccess, acceptedCommunity)
}
