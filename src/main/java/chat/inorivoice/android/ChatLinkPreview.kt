/*
 * Holds one link preview: parsed URL, site, title, description, image strings.
 */
package chat.inorivoice.android

import okhttp3.HttpUrl

data class ChatLinkPreview(
    val url: HttpUrl,
    val site: String,
    val title: String,
    val description: String,
    val images: List<String>
)
