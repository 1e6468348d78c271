/*
 * Carries the WebView that a back-navigation request refers to.
 */
package chat.inorivoice.android

import android.webkit.WebView

internal class ChannelToolBackRequest(val view: WebView)
