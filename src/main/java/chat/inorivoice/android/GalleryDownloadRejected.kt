/*
 * IOException carrying the status of a rejected media download.
 */
package chat.inorivoice.android

import java.io.IOException

class GalleryDownloadRejected(val status: Int) : IOException("Media download rejected")
