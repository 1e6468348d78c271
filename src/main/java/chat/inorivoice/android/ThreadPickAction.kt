/*
 * Picks a thread from the directory by finding the row whose message id matches the clicked
 * message. If accepted, it passes the root to choose, or opens it in chat, then closes.
 */
package chat.inorivoice.android

import org.json.JSONObject

class ThreadPickAction(
  private val state: ThreadDirectoryState,
  private val listedFilter: String,
  private val choosingForward: Boolean,
  private val surface: MessageCollectionSurface,
  private val message: JSONObject,
  private val choose: ((JSONObject) -> Unit)?,
  private val m: InoriModel,
  private val close: () -> Unit
): () -> Unit {
  override fun invoke() {
    val row = state.rows.firstOrNull{
      val rowMessage = it.optJSONObject("message")
      rowMessage!=null&&id(rowMessage)==id(message)
    }
    val root = row?.optJSONObject("message")
    // Ignores stale clicks when the filter has changed since listing; in forward mode the row must
    // also report canReply true.
    if(state.filter==listedFilter&&root!=null&&(!choosingForward||row?.optBoolean("canReply")==true))
      surface.dismiss{
        if(choose!=null) {
          choose(root)
        } else {
          m.openThread(root)
          m.page="chat"
        }
        close()
      }
  }
}
