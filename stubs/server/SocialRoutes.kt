// Stand-in for the chat server: the paths of the social (friends, conversations, profiles) area.
package chat.inorivoice.stub

fun Routes.installSocial() {
}
