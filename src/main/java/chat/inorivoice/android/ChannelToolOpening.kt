/*
 * Keeps one draft string that web code and native workers exchange, keyed by attempt number. Only
 * the attempt stored in draftAttempt may read, write or acknowledge it; moveDraftTo hands that
 * right on, and retireDraftWriter clears it so every later call is ignored. All methods lock the
 * instance, so each check and update happens together.
 */
package chat.inorivoice.android

import org.json.JSONObject

// Owns one native source/result boundary and enforces the operation-id acknowledgement contract.
internal class ChannelToolOpening(val kind: String) {
  /**
   * The text "null" marks a non-tactics slot with no pending result.
   */
  private var draft = if (kind == "tactics") "[]" else "null"
  private var draftAttempt: Int? = 0

  // Releases a roundtrip result only to the still-registered attempt.
  @Synchronized
  fun readDraft(attempt: Int) = if (draftAttempt == attempt) draft else ""

  // Stores a bounded result for the still-active write; a pending non-tactics result is never replaced,
  // a repeated write of the same operation is only confirmed.
  @Synchronized
  fun writeDraft(attempt: Int, value: String): Boolean {
    // Limits are counted in UTF-16 chars: 4,194,304 for tactics and 16,384 for other kinds.
    val maximum = if (kind == "tactics") 4_194_304 else 16_384
    if (draftAttempt != attempt || value.length > maximum || (kind != "tactics" && value == "null")) return false
    if (kind != "tactics" && draft != "null") {
      val operationId = value.operationId()
      // For example, if the pending draft has operationId "a", a new value with "a" returns true
      // but is not stored, while "b" or a missing id returns false.
      return operationId != null && operationId == draft.operationId()
    }
    draft = value
    return true
  }

  // Moves a retained result to the worker allowed to acknowledge it.
  @Synchronized
  fun moveDraftTo(nextAttempt: Int) { draftAttempt = nextAttempt }

  // Retires only the matching non-tactics result.
  @Synchronized
  fun acknowledgeDraft(attempt: Int, operationId: String) {
    if (kind != "tactics" && draftAttempt == attempt && operationId.isNotEmpty() && draft.operationId() == operationId) draft = "null"
  }

  // Retires only the current writer.
  @Synchronized
  fun retireDraftWriter(attempt: Int) {
    if (draftAttempt == attempt) draftAttempt = null
  }

  private fun String.operationId(): String? = runCatching { JSONObject(this).getString("operationId") }.getOrNull()
}
