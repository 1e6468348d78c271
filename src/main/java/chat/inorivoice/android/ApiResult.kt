/*
 * The outcome of InoriModel.sendApi: whether the server accepted the call, and its answer (or a
 * message when it did not).
 */
package chat.inorivoice.android

import org.json.JSONObject

class ApiResult(val ok: Boolean, val body: JSONObject)
