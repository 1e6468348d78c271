package chat.inorivoice.android

/** Upload error carrying the HTTP status. */
internal class UploadFailure(val status: Int, detail: String = "") : Exception(detail)
