/*
 * Downloads only if the given release is still current (by identity) and no download is running.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun downloadIfCurrent(updates: AppUpdates, release: JSONObject) {
    if (updates.release === release && !updates.downloading) updates.download()
}
