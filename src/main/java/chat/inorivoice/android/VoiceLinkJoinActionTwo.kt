/*
 * Offers a second no-argument check over validJoin, with the same six captured
 * arguments.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Each invoke rereads the mutable snapshot, access and community holders, so the answer follows
 * state changes made after construction.
 */
internal class VoiceLinkJoinActionTwo(
  private val model: InoriModel,
  private val target: Int,
  private val snapshot: MutableState<JSONObject?>,
  private val request: PendingVoiceLink,
  private val snapshotAccess: MutableLongState,
  private val acceptedCommunity: MutableIntState,
) : Function0<Boolean> {
  override fun invoke(): Boolean = validJoin(model, target, snapshot, request, snapshotAccess, acceptedCommunity)
}
