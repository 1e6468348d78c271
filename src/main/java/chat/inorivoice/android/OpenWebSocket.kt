/*
 * Opens an OkHttp WebSocket for the request and delivers its events to the given listener.
 */
package chat.inorivoice.android

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal fun OkHttpClient.openWebSocket(request: Request, listener: WebSocketListener): WebSocket = newWebSocket(request, listener)
