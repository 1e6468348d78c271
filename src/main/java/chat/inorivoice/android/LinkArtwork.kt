/*
 * The Coil request data for a link preview image, which LinkArtworkFetcher downloads from public
 * addresses only.
 */
package chat.inorivoice.android

data class LinkArtwork(val url: String)
