/*
 * One image as AppCache stores it: the bytes, their MIME type and ETag from the response, and the
 * time the copy was last fetched or confirmed by the server.
 */
package chat.inorivoice.android

class CachedAsset(
    val bytes: ByteArray,
    val mime: String?,
    val etag: String?,
    val checked: Long,
) {
    fun copy(checked: Long): CachedAsset = CachedAsset(bytes, mime, etag, checked)
}
