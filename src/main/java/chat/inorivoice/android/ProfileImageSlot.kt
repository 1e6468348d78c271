/*
 * Gives each profile image slot a field name and a route string.
 */
package chat.inorivoice.android

internal enum class ProfileImageSlot(val field: String, val route: String) {
  Avatar("avatar", "users.changeAvatar"),
  Banner("banner", "users.changeBanner"),
}
