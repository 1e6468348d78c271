/*
 * Exposes four JavaScript-callable methods that pass straight through to the constructor
 * callbacks.
 */
package chat.inorivoice.android

import android.webkit.JavascriptInterface

// Exposes only opaque strings; callbacks own all tool-specific parsing.
class ChannelToolsBridge(
  private val readDraft: () -> String,
  private val writeDraft: (String) -> Boolean,
  private val acknowledgeDraft: (String) -> Unit,
  private val receive: (String) -> Unit
) {
  /**
   * Without this annotation, WebView does not expose the method to page scripts.
   */
  @JavascriptInterface
  fun postMessage(message: String) {
    receive(message)
  }

  @JavascriptInterface
  fun readToolDraft(): String = readDraft()

  @JavascriptInterface
  fun writeToolDraft(draft: String): Boolean = writeDraft(draft)

  @JavascriptInterface
  fun acknowledgeToolDraft(operationId: String) {
    acknowledgeDraft(operationId)
  }
}
