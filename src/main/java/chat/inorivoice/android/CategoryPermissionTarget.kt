/*
 * Pairs a kind string with a numeric id as one value-compared target.
 */
package chat.inorivoice.android

internal data class CategoryPermissionTarget(val kind: String, val id: Int)
