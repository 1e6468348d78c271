/*
 * The Coil request data for a backend /public/ image, which CachedImageFactory serves from the
 * account's image cache: the image URL and the id of the signed-in account.
 */
package chat.inorivoice.android

data class InoriImage(val url: String, val account: Int)
